import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.File;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PVector;

public class DistortImage extends PApplet
{
    PImage lincoln;
    PImage newLincoln;
    int scale;
    boolean distort;
    boolean hide;
    boolean saved;
    DraggableBall redballin;
    DraggableBall greenballin;
    DraggableBall blueballin;
    DraggableBall orangeballin;
    DraggableBall purpleballin;
    DraggableBall redballout;
    DraggableBall greenballout;
    DraggableBall blueballout;
    DraggableBall orangeballout;
    DraggableBall purpleballout;
    PVector center;
    MoebiusFun moeb;
    FixFour frcn;
    FixThree fix3;
    String imagepath;

    boolean locked;
    boolean pause;
    float redxOffset;
    float redyOffset;
    float greenxOffset;
    float greenyOffset;
    float bluexOffset;
    float blueyOffset;
    float orangexOffset;
    float orangeyOffset;
    float purplexOffset;
    float purpleyOffset;

    int maxsize;
    float scaleup = 1.05f;
    float scaledown = 1.f/scaleup;

    File lastFile;

    String funID = "";

    public void setup()
    {
      saved = true;  	// Have we saved yet?  Also, display stuff
      pause = true;
      scale = 200;   	// coordinates of image in interval [-scale,scale].
      maxsize = 1024;	// Maximum width or height of image allowed.
      distort = false;
      hide = false;
      locked = false;

      /* Initalize display */

      size(maxsize,maxsize);  // Will center anything smaller
      newLincoln = new PImage(width,height);
      lincoln = new PImage(width,height);

      center = new PVector(width/2,height/2);

      /* set up default image distortion */

      moeb = new MoebiusFun( new PVector(1,0),
			 new PVector(0,0),
			 new PVector(0,0),
			 new PVector(1,0));
      if( funID == "" )
      {
	funID = "moeb";
      }

      /* This code allows for the use of the mouse wheel.
	 It forwards the wheel rotation to mouseWheel(int) */
      addMouseWheelListener(new MouseWheelListener()
      {
	  public void mouseWheelMoved(MouseWheelEvent e)
	  {
	      mouseWheel(e.getWheelRotation());
	  }
      });

      
      initFun();
      openImageFile();
    }

    // Choose image file to rectify:
    public void openImageFile()
    {
      pause = true;
      // "setImage" must name the callback method exactly.
      selectInput("Image to load: ", "setImage",lastFile);
      // The selectInput callback runs outside this thread. This loop holds until setImage clears
      // pause, which it also does on cancel.
      while(pause)
      {
	print("");  // Wait for input to be selected before proceeding
      }
      // The longer side becomes maxsize and 0 keeps the aspect ratio. For example 2048x1536
      // becomes 1024x768.
      if( lincoln.width > lincoln.height )
        lincoln.resize(maxsize,0);
      else
        lincoln.resize(0,maxsize);
      
      centerLincoln();
      rewrite();
    }

    // Center shorter side of image vertically/horizontally
    public void centerLincoln()
    {
      PVector delta;
      if( lincoln.width < maxsize )
      {
        // Integer half of the spare room. 768 px high gives (1024-768)/2=128 px down. A square
        // image gets a zero shift.
        delta = new PVector((maxsize - lincoln.width)/2,0);
      }
      else
      {
        delta = new PVector(0,(maxsize - lincoln.height)/2);
      }
      // Only the output points move. Rendering then shifts the picture by delta, and fixDistortion
      // bakes that into lincoln and resets the balls.
      redballout.bpos.add(delta);
      greenballout.bpos.add(delta);
      blueballout.bpos.add(delta);
      rewriteMoeb();  // IDEA: use gradient to scoot out of center
      fixDistortion();
    }

    // Setup the default transform (identity):
    public void initFun()
    {
      background(0);

      // centerLincoln and the mouse handlers use these balls, so this runs before openImageFile.
      // Each in/out pair starts on the same pixel.
      redballout = new DraggableBall(5,color(128,  0,  0));
      redballin = new DraggableBall(5,color(128,  0,  0));
      redballin.bpos = new PVector(center.x,center.y);
      redballout.bpos = new PVector(center.x,center.y);

      orangeballout = new DraggableBall(5,color(192,128,  0));
      orangeballin = new DraggableBall(5,color(192,128,  0));
      orangeballin.bpos = new PVector(1.5f*center.x,.5f*center.y);
      orangeballout.bpos = new PVector(1.5f*center.x,.5f*center.y);

      greenballout = new DraggableBall(5,color(  0,128,  0));
      greenballin = new DraggableBall(5,color(  0,128,  0));
      greenballin.bpos = new PVector(center.x/2,center.y/2);
      greenballout.bpos = new PVector(center.x/2,center.y/2);

      blueballout = new DraggableBall(5,color(  0,  0,128));
      blueballin = new DraggableBall(5,color(  0,  0,128));
      blueballin.bpos = new PVector(3*center.x/2,3*center.y/2);
      blueballout.bpos = new PVector(3*center.x/2,3*center.y/2);

      purpleballout = new DraggableBall(5,color(128,  0,128));
      purpleballin = new DraggableBall(5,color(128,  0,128));
      purpleballin.bpos = new PVector(.5f*center.x,1.5f*center.y);
      purpleballout.bpos = new PVector(.5f*center.x,1.5f*center.y);
    }

    // Open new image for distortion:
    public void setImage(File lastFile)
    {
      if( lastFile != null )   // null if the selection was cancelled
      {
        PImage picked = loadImage( lastFile.getAbsolutePath() );
        if( picked != null && picked.width > 0 )  // null or -1 wide if not a readable image
          lincoln = picked;
        this.lastFile = lastFile;
	hide = false;
	locked = false;
      }
      pause = false;
    }

    // Choose image file to save to.
    public void saveImage()
    {
      // "imageSaver" must name the callback method exactly.
      selectOutput("Select file to save to: ","imageSaver",lastFile);
    }

    // Be sure to resize first.  saved is false if the write fails
    public void imageSaver(File lastFile)
    {
      if( lastFile != null )
      {
        // This writes the distorted image, not the source.
        saved = newLincoln.save( lastFile.getAbsolutePath() );
	this.lastFile = lastFile;
      }
    }

    // Can call this every time we want that feeling of unsavedness
    public void rewrite()
    {
      // Any funID other than "moeb" or "frcn" renders with FixThree.
      if( funID == "moeb" )
      {
        rewriteMoeb();
      }
      else if( funID == "frcn" )
      {
        rewriteFixFour();
      }
      else
      {
        rewriteFixThree();
      }
      saved = false;
    }

    // Should pass argument to this!
    public void rewriteMoeb()
    {
        // Output points come first here. The fitted map sends each output pixel back to its source
        // pixel, so every pixel of newLincoln gets a color. It works on raw window pixels, not
        // toCenter coordinates.
        moeb.calcCons( redballout.bpos, greenballout.bpos, blueballout.bpos,
		       redballin.bpos, greenballin.bpos, blueballin.bpos );

        for( int x = 0; x < newLincoln.width; x++ )
        {
          for( int y = 0; y < newLincoln.height; y++ )
          {
            // IDEA: Gradient descent with a Cauchy schedule or something:
            PVector pixel = new PVector(x,y);
            PVector source = moeb.out(pixel);
            int color = interpolate( lincoln, source );
            newLincoln.set( x, y, color );
          }
        }
    }

    public void rewriteFixFour()
    {
        // Each rewrite builds a fresh map. It is f(z)=z+b*P(z) with P zero at the four
        // in-positions, so those pixels stay fixed. b is picked so that the red output pixel
        // samples the red input pixel.
        frcn = new FixFour( greenballin.bpos, orangeballin.bpos,
			    blueballin.bpos, purpleballin.bpos,
			    redballout.bpos, redballin.bpos );

        for( int x = 0; x < newLincoln.width; x++ )
        {
          for( int y = 0; y < newLincoln.height; y++ )
          {
            // IDEA: Gradient descent with a Cauchy schedule or something:
            PVector pixel = new PVector(x,y);
            PVector source = frcn.out(pixel);
            int color = interpolate( lincoln, source );
            newLincoln.set( x, y, color );
          }
        }
    }

    public void rewriteFixThree()
    {
        // Green, blue and purple in-positions are zeros, which makes them fixed points. The orange
        // pair and the red pair are passed as pole1/pole2 and pt1/pt2.
        fix3 = new FixThree( greenballin.bpos, blueballin.bpos, purpleballin.bpos,
			     orangeballout.bpos, orangeballin.bpos,
			     redballout.bpos, redballin.bpos );

        for( int x = 0; x < newLincoln.width; x++ )
        {
          for( int y = 0; y < newLincoln.height; y++ )
          {
            // IDEA: Gradient descent with a Cauchy schedule or something:
            PVector pixel = new PVector(x,y);
            PVector source = fix3.out(pixel);
            int color = interpolate( lincoln, source );
            newLincoln.set( x, y, color );
          }
        }
    }

    // Translate from top-left corner of window to center of window:
    public PVector toCenter( PVector coords )
    {
        // Moves the window center to the origin, with scale pixels per unit. With a 1024 window
        // and scale 200, pixel (712,512) becomes (1,0), and the window edges sit at ±2.56.
	PVector z = cAdd( coords, cNeg( center ) );
	z.div(scale); // Normalize to interval [-scale,scale]
	return z;
    }

    // Translate from center of window to top-left corner of window:
    public PVector fromCenter( PVector coords ) // accept as input cartesian
    {
        PVector z = new PVector(); // leaves coords untouched
	// Inverse of toCenter: (1,0) goes back to (712,512).
	PVector.mult(coords, scale, z);
	z = cAdd( z, center );   // Translate Z to origin:
	return z;
    }

    // Daw.  Side-by-side canvases?  Mouse Should work in each.
    // Maybe work in a screen PImage?
    public void draw()
    {
      background(0);
      if( distort )
      {
	/* Display distorted images normally: */

        image( newLincoln, 0, 0 );
	if( !hide )
	{
          /* Display red, green, blue balls: */
          redballout.draw();
          greenballout.draw();
          blueballout.draw();
	  // Moebius uses only three pairs, so orange and purple are shown only for frcn and fix3.
	  if( funID == "frcn" || funID == "fix3" )
	  {      
            orangeballout.draw();
            purpleballout.draw();
          }
	}
      }
      else
      {
        /* Display original image: */

        image( lincoln, 0, 0 );

	if( !hide )
	{
          /* Display red, green, blue balls: */
          redballin.draw();
          greenballin.draw();
          blueballin.draw();
	  if( funID == "frcn" || funID == "fix3" )
	  {      
            orangeballin.draw();
            purpleballin.draw();
          }
	}
      }
      if( !hide )
      {
	/* Display info about image editor and current transformation: */

        fill(255);
        text(funID,width-40,height-10);

	// Display this info *only* if distorted image is shown
	if( distort )
	{
	  if( saved )
	  {
            text(" distorted ",10,height-10);
	  }
	  else
	  {
            text("*distorted*",10,height-10);
          }
        }
      }
    }

    public void mousePressed()
    {
      if( !hide )
      {
        if( distort )
        {
          if( funID == "moeb" )
	  {
            // The && chain stops at the first ball that grabs the click, so when balls overlap,
            // red wins, then green, then blue.
            if(!redballout.mousePressed() && !greenballout.mousePressed()
					 && !blueballout.mousePressed())
	    {
              mousePressedBG();
	    }
	  }
          else if( !redballout.mousePressed() && !greenballout.mousePressed()
						&& !blueballout.mousePressed()
						&& !orangeballout.mousePressed()
						&& !purpleballout.mousePressed() && (funID == "fix3") )
	  {
	    mousePressedBG();
	  }
        }
        else
        {
          if(!redballin.mousePressed() && !greenballin.mousePressed()
					 && !blueballin.mousePressed()
					 && !orangeballin.mousePressed()
					 && !purpleballin.mousePressed())
          {
            mousePressedBG();
          }
        }
      }
    }

    public void mouseDragged()
    {
      if( !hide )
      {
        if( distort )  // Only drag these after distortion
        {
          redballout.mouseDragged();
          greenballout.mouseDragged();
          blueballout.mouseDragged();
	  orangeballout.mouseDragged();
	  purpleballout.mouseDragged();
        }
        else
        {
          redballin.mouseDragged();
          greenballin.mouseDragged();
          blueballin.mouseDragged();
	  orangeballin.mouseDragged();
	  purpleballin.mouseDragged();
        }
      }
        // Runs even when the balls are hidden. It does nothing unless a background press set
        // locked.
        mouseDraggedBG();
    }

    public void mouseReleased()
    {
      if( !hide )
      {
        if( distort )
        {
          redballout.mouseReleased();
          greenballout.mouseReleased();
          blueballout.mouseReleased();
          orangeballout.mouseReleased();
          purpleballout.mouseReleased();

	  // FixFour takes its fixed points from the in-positions. Dragged green/blue/orange/purple
	  // outputs are copied back so the in and out positions stay equal.
	  if( funID == "frcn" )
	  {
	      greenballin.bpos = new PVector(greenballout.bpos.x,greenballout.bpos.y);
	      blueballin.bpos = new PVector(blueballout.bpos.x,blueballout.bpos.y);
	      orangeballin.bpos = new PVector(orangeballout.bpos.x,orangeballout.bpos.y);
	      purpleballin.bpos = new PVector(purpleballout.bpos.x,purpleballout.bpos.y);
	  }
	  else if( funID == "fix3" )
	  {
	      // Orange is not copied, because FixThree treats orange in and orange out as separate
	      // points.
	      greenballin.bpos = new PVector(greenballout.bpos.x,greenballout.bpos.y);
	      blueballin.bpos = new PVector(blueballout.bpos.x,blueballout.bpos.y);
	      purpleballin.bpos = new PVector(purpleballout.bpos.x,purpleballout.bpos.y);
	  }

	  rewrite();
        }
        else
        {
          redballin.mouseReleased();
          greenballin.mouseReleased();
          blueballin.mouseReleased();
          orangeballin.mouseReleased();
          purpleballin.mouseReleased();

	  // Each output restarts on its input. Fresh PVectors keep the two from sharing one object, so
	  // moving one ball never moves its partner.
	  redballout.bpos = new PVector(redballin.bpos.x,redballin.bpos.y);
	  greenballout.bpos = new PVector(greenballin.bpos.x,greenballin.bpos.y);
	  blueballout.bpos = new PVector(blueballin.bpos.x,blueballin.bpos.y);
	  orangeballout.bpos = new PVector(orangeballin.bpos.x,orangeballin.bpos.y);
	  purpleballout.bpos = new PVector(purpleballin.bpos.x,purpleballin.bpos.y);

	  rewrite();
        }
      }
      mouseReleasedBG();
    }

    public void keyPressed()
    {
      if( key == ' ' )
      {
        distort = !distort;
      }
      else if( key == 'h' )
      {
	hide = !hide;
      }
      else if( key == 'f' )
      {
        fixDistortion();
      }
      else if( key == 'q' )
      {
        exit();
      }
      else if( key == 'o' )
      {
	// Resets the balls first, because centerLincoln offsets the output balls from their start
	// positions.
	initFun();
	openImageFile();
      }
      else if( key == 's' )
      {
        saveImage();
      }
      else if( key == 'c' )
      {
        toggleFun();
      }
    }

    public void toggleFun()
    {
      if( funID == "moeb" )
      {
        funID = "frcn";
      }
      else if( funID == "frcn" )
      {
        funID = "fix3";
      }
      else if( funID == "fix3" )
      {
        funID = "moeb";
      }
      // Every switch resets the balls and shows the source image.
      initFun();
      distort = false;
      rewrite();
    }

    public void fixDistortion()
    {
      // Bakes the current output into the source. lincoln is first resized to the window so the
      // copy fills it.
      lincoln.resize(width,height);  // Todo: why not fix the Moebius transform if fix3?
      lincoln.copy(newLincoln, 0,0,width,height,0,0,width,height);
      /* Reset points: */
      redballin.bpos = new PVector(center.x,center.y);
      // These positions must stay the same as initFun's, or a reset would not give the same start
      // layout.
      redballout.bpos = new PVector(center.x,center.y);
      greenballin.bpos = new PVector(center.x/2,center.y/2);
      greenballout.bpos = new PVector(center.x/2,center.y/2);
      blueballin.bpos = new PVector(3*center.x/2,3*center.y/2);
      blueballout.bpos = new PVector(3*center.x/2,3*center.y/2);
      orangeballin.bpos = new PVector(1.5f*center.x,.5f*center.y);
      orangeballout.bpos = new PVector(1.5f*center.x,.5f*center.y);
      purpleballin.bpos = new PVector(.5f*center.x,1.5f*center.y);
      purpleballout.bpos = new PVector(.5f*center.x,1.5f*center.y);

      rewrite();
      // Shows the new source with the balls back in their start positions.
      distort = false;
    }

    // Invoke when mouse got pressed and not captured by a ball:
    public void mousePressedBG()
    {
	// Stores every output ball's offset from the mouse, so a background drag moves all of them
	// together.
	locked = true;
	redxOffset = mouseX - redballout.bpos.x;
	redyOffset = mouseY - redballout.bpos.y;
	greenxOffset = mouseX - greenballout.bpos.x;
	greenyOffset = mouseY - greenballout.bpos.y;
	bluexOffset = mouseX - blueballout.bpos.x;
	blueyOffset = mouseY - blueballout.bpos.y;
	orangexOffset = mouseX - orangeballout.bpos.x;
	orangeyOffset = mouseY - orangeballout.bpos.y;
	purplexOffset = mouseX - purpleballout.bpos.x;
	purpleyOffset = mouseY - purpleballout.bpos.y;
    }

    // Drag image off-screen with mouse:
    public void mouseDraggedBG()
    {
      if( locked )
      {
	// Background drags only move output balls while the distorted image is shown.
	if( distort )
	{
	  redballout.bpos.x = mouseX - redxOffset;
	  redballout.bpos.y = mouseY - redyOffset;
	  greenballout.bpos.x = mouseX - greenxOffset;
	  greenballout.bpos.y = mouseY - greenyOffset;
	  blueballout.bpos.x = mouseX - bluexOffset;
	  blueballout.bpos.y = mouseY - blueyOffset;
	  orangeballout.bpos.x = mouseX - orangexOffset;
	  orangeballout.bpos.y = mouseY - orangeyOffset;
	  purpleballout.bpos.x = mouseX - purplexOffset;
	  purpleballout.bpos.y = mouseY - purpleyOffset;
	}
      }
    }

    // Invoke anytime mouse stops dragging something:
    public void mouseReleasedBG()
    {
	locked = false;
    }

    // Scrolling the wheel changes the scale
    public void mouseWheel(int nclicks)
    {
      float scalar = 1;
      if( distort )
      {
	// Negative rotation zooms in by 1.05 per click. scaledown is 1/1.05, so one click each way
	// cancels.
	if( nclicks < 0 )
	{
          scalar = scaleup;
	}
	else
	{
          scalar = scaledown;
	}
	// Positions are raw pixels, so scaling is about the window's top-left corner. For example
	// (400,300) becomes (420,315).
	redballout.bpos.mult(scalar);
	greenballout.bpos.mult(scalar);
	blueballout.bpos.mult(scalar);
	if( funID == "frcn" )
	{
	  orangeballout.bpos.mult(scalar);
	  purpleballout.bpos.mult(scalar);
	  // In frcn the in-positions follow their outputs, so they are scaled too.
	  greenballin.bpos.mult(scalar);
	  blueballin.bpos.mult(scalar);
	  orangeballin.bpos.mult(scalar);
	  purpleballin.bpos.mult(scalar);
	}
	else if( funID == "fix3" )
	{
	  orangeballout.bpos.mult(scalar);
	  purpleballout.bpos.mult(scalar);
	  greenballin.bpos.mult(scalar);
	  blueballin.bpos.mult(scalar);
	  purpleballin.bpos.mult(scalar);
	}
	rewrite();
      }
    }

    // Multiply complex numbers.  Complex numbers x and y represented by vectors (x,iy)
    public PVector cMult( PVector x, PVector y )
    {
      /*
      x = (a,b), y = (c,d)
      xy = (x.conj . y, x.conj x y) = (ac-bd, ad+bc)
      */
      PVector xConj = cConj(x);
      // With x=(a,b) and y=(c,d), conj(x)·y = ac-bd and the z of conj(x)×y = ad+bc. For example
      // (1,2)*(3,4)=(-5,10). Input z components do not reach the result.
      float  a = xConj.dot(y);
      float  b = xConj.cross(y).z;
      return new PVector(a,b);
    }

    // Return conjugate of complex number represented by vector (x,iy):
    public PVector cConj( PVector x )
    {
      // conj(x+iy) = x-iy
      return new PVector(x.x,-x.y);
    }

    // Return inverse of complex number represented by vector (x,iy):
    public PVector cInverse( PVector x )
    {
      // 1/x = conj(x)/|x|^2, for example 1/(0,2)=(0,-0.5). A zero input divides by zero.
      float  mag = x.mag();
      PVector xConj = cConj(x);
      xConj.div( mag*mag );
      return xConj;
    }

    // Add complex numbers x and y, represented by vectors (x,iy) and (p,ip):
    public PVector cAdd( PVector x, PVector y )
    {
      // (x+y) + i(p+q)
      PVector out = new PVector(x.x,x.y);
      out.add(y);
      return out;
    }

    // Return negative of z:
    public PVector cNeg( PVector z )
    {
      return new PVector(-z.x,-z.y);
    }

    // Multiply z by the red output point, divided by scale
    public PVector funMult( PVector z )
    {
        // The red output point acts as a complex factor with scale as one unit. At (200,0) this is
        // a factor of 1.
        PVector out = cMult( z, redballout.bpos );
        out.div(scale);
        return out;
    }

    // Shift by the offset between the red output and input points:
    public PVector funCropCorner( PVector magnified )
    {
        PVector out = new PVector(redballout.bpos.x,redballout.bpos.y);// IDEA: switch dimensions of draggableBall
	out.sub( redballin.bpos );
	out.add( magnified );
	return out;
    }

    // Transformation built from the window corners:
    class FourCorners
    {
	PVector b;
	PVector one;
	PVector rea2;
	PVector ma4;
	PVector bma4;
	PVector shift;

	FourCorners()
	{
	    PVector cor = toCenter(new PVector(width,height));
	    PVector cor2 = cMult(cor,cor);

	    this.rea2 = new PVector(-2*cor2.x,0);
	    this.ma4 = new PVector(cor2.x*cor2.x+cor2.y*cor2.y,0);
	    this.b = new PVector(1,0);
	    this.bma4 = cMult(b,ma4);
	    this.one = new PVector(1,0);
	    this.shift = new PVector(0,0);
	}

	public PVector out( PVector z )
	{
	    PVector in = toCenter(z);
	    PVector out = subout( in );
	    out = fromCenter( out );
	    return out;
	}

	public PVector subout( PVector z )
	{
	    PVector in = cAdd(z,shift);
            PVector term = cMult( in, in );
            term = cAdd( term, rea2 );
            PVector out = cMult( term, cMult(b,in) );
	    out = cAdd(out,one);
	    out = cMult(out, in );
	    out = cAdd(out,bma4);
	    return out;
	}

	public void calcCons( PVector pt )
	{
	    PVector z = toCenter(pt);
	    this.shift = z;
	    this.b = new PVector(1,0);
	    this.bma4 = this.ma4;
	    PVector out = subout( z );
	    out = cAdd( out, cNeg( z ) );  // Auxillary out
	    this.b = cMult( cNeg(z), cInverse( out ) );
	    this.bma4 = cMult( this.b, this.ma4 );
	}
    }

    /* Fractional lineaar transformtion class.  Basic function, numbering
		f(z)=(az+b)/(cz+d)
      */
    class MoebiusFun
    {
	PVector a;
	PVector b;
	PVector c;
	PVector d;

	MoebiusFun( PVector a, PVector b, PVector c, PVector d )
	{
	    this.a = a;
	    this.b = b;
	    this.c = c;
	    this.d = d;
	}

	public PVector out( PVector z )
	{
	  PVector num = cAdd( cMult(this.a,z), this.b );
	  PVector denom = cAdd( cMult(this.c,z), this.d );
	  return cMult( num, cInverse(denom) );
	}

	/* We divide the RHS because we know what this would be when one of the variables gets zeroed
	    or goes to infinity.  For instance, if the final pair of points -> infinity, we get
		 a=(a'-red2)/a' ->1
	      and assuming that, c/d->0
	      implying that we get the first term to be (az+b)/d
	      Plugging this into the RHS gives  (az+b)-(a_p'-red2)(z-blue2) = (az+b)-a_p'z
	      which matches.  *Trust me*, this generalizes as well, except in the case where the final
	      pair of images coincide (two different points zeroing the denominator).
	      Though maybe some sort of translation could fix that?
	*/
	public void calcCons( PVector redout2, PVector greenout2, PVector blueout2,
			      PVector redin2, PVector greenin2, PVector bluein2 )
	{
	    MoebiusFun rhs = new MoebiusFun(   cAdd( redin2, cNeg(bluein2)),           // med sz p	 
					       cMult(greenout2,cAdd(cNeg(redin2),bluein2)), // dist reg p
					       cAdd( greenin2, cNeg(bluein2) ),	       // mediu
					       cMult(redout2,cAdd(cNeg(greenin2),bluein2)) );// dist z p
	    PVector blueout = rhs.out( blueout2 );
	    // Write the blue value as w. Putting z=redout2 into the fitted map gives redin2, and
	    // z=greenout2 gives greenin2, because the numerator and denominator share the factor
	    // redout2-greenout2. w only decides where blue lands.
	    this.a = cAdd( redin2,cMult(cNeg(blueout),greenin2) );
	    this.b = cAdd(cMult(blueout,cMult(redout2,greenin2)),
				       cNeg(cMult(greenout2,redin2)));
	    this.c = cAdd( new PVector(1,0), cNeg(blueout));
	    this.d = cAdd(cMult(blueout,redout2),cNeg(greenout2));
	}

    }

    /* Define a polynomial of the form f(z)=\Sigma_{i=0}^n f_i z^i
		defined by a size and an array of coefficients (of type PVector):
      */
    class Polynomial
    {
	int degree;
	PVector coeffs[];

	Polynomial( int degree )
	{
	    this.degree = degree;
	    this.coeffs = new PVector[degree+1];
	    for( int i = 0; i <= degree; i++ )
	    {
		this.coeffs[i] = new PVector(0,0);
	    }
	}

	Polynomial( int degree, PVector cs[] )
	{
	    this.degree = degree;
	    this.coeffs = new PVector[degree+1];
	    for( int i = 0; i <= degree; i++ )
	    {
		this.coeffs[i] = cs[i];
	    }
	}

	public PVector out( PVector z )
	{
	    // The result is a copy, so later cMult/cAdd calls never touch the stored coefficient.
	    PVector result = new PVector( coeffs[degree].x, coeffs[degree].y );// Want a copy
	    // Horner's rule, from the top coefficient down. With [2,-3,1] at z=3: 1 -> 1*3-3=0 ->
	    // 0*3+2=2.
	    for( int i = degree-1; i >= 0; i-- )
	    {
		result = cAdd( cMult( result, z ), coeffs[i] );
	    }
	    return result;
	}

	public void calcConsFromZeros( PVector cs[] )
	{
	    PVector cstmp[] = new PVector[degree+1];
	    cstmp[0] = new PVector(1,0);
	    for( int i = 1; i <= degree; i++ )
	    {
		cstmp[i] = new PVector(0,0);
	    }
	    this.coeffs = calcCoeffsFromZeros( cs, cstmp, 0 );
	}

	/* Assumes common divisor of 1! */
	public PVector[] calcCoeffsFromZeros( PVector cs[], PVector array[], int n )
	{
	    // Each step multiplies the running polynomial by (z-cs[n]). Index i holds the z^i
	    // coefficient and the leading coefficient stays 1. Zeros 1 and 2 give [1,0,0] -> [-1,1,0]
	    // -> [2,-3,1], which is z^2-3z+2. array needs at least cs.length+1 entries, so degree must
	    // match cs.length.
	    if( n == cs.length ) 
	    {
		return array;
	    }
	    else
	    {
		PVector result[] = new PVector[cs.length+1];
		for( int i = 0; i <= cs.length; i++ )
		{
		    result[i] = cMult( array[i], cNeg(cs[n]) );
		}
		for( int i = 1; i <= cs.length; i++ )
		{
		    result[i] = cAdd( result[i], array[i-1] );
		}
		return calcCoeffsFromZeros( cs, result, n+1 );     
	    }
	}
    }

    /* Finds and linear combination of four zeros and three constants:
		f(z)=z-((1+b*f_p)/(a*(A-a)f_p)*[a(z-A)+(b*z-a*B)(z-C)(z-D)]
		for four zeros A,B,C,D, four known points A_p,B_p,C_p,D_p, and an 
		assignment z_0->x_0, and a second known point z_1->x_1 (presumably
		so that it's not z_0->x_0 again).  If b = 0 (ie. there's a 3-parameter
		transform that fixes 4 points), the solution becomes
		Equivalent to the Moebius transform when one of the points is taken out.
		Though I think that this should require a condition like a*(A-a)*f_i' = -1-b*f_i
     */
    class FixFour
    {
	PVector b;
	Polynomial zeroPoly;

	FixFour( PVector A, PVector B, PVector C, PVector D, PVector z0, PVector x0 )
	{
        	this.zeroPoly = new Polynomial(4);
		PVector d = new PVector(0,0);   		   // constant term of f
		PVector zeros[] = new PVector[4];	   		   // array to define f with
		zeros[0] = A;	zeros[1] = B; zeros[2] = C; zeros[3] = D;	   //  <--- 
		this.zeroPoly.calcConsFromZeros( zeros );
		PVector out = this.zeroPoly.out( z0 );     		   //  <---
		// If z0 lies on a zero of P, no b can move it. b then stays zero and f is the identity.
		if( out.x != d.x || out.y != d.y )		   // This is desparation.
		{					   		   //  If this goes wrong, might as well zero both.
	        	// b=(x0-z0)/P(z0), so f(z0)=z0+(x0-z0)=x0.
	        	this.b = cMult( cAdd( x0, cNeg(z0) ), cInverse( out ) );
		}
		else
		{
		   this.b = d;
		}
	}

	public PVector out( PVector z )
	{
	    	return cAdd( cMult( this.b, zeroPoly.out(z) ), z);
	}
    }

    /* Instantiates the general form:
		f(z)=z+(g(z)*z-h(z)*z'g(z))/(r(z)*h(z))
		where the coefficients of g and h are free.  We set these up so that
		they have three common, though unspecified, zeros, s.t. we can factor it out.
		We also assume "nice" sizes (degree difference of one, degree h larger) and
		enough inputs:
		4 z->z constraints for 4 degrees of freedom in h 
		OR
		3 z->z constraints, and one z_0->z_1 constraint for 4 degrees of freedom in h
     */
    class FixThree
    {
	Polynomial zeroPoly;
	Polynomial denom;

	// All points fixed:
	FixThree( PVector zero1, PVector zero2, PVector zero3, PVector pole1, PVector pole2 )
	{
        	this.zeroPoly = new Polynomial(3);  // Eventually make type Moebius
		PVector zeros[] = new PVector[3];
		zeros[0] = zero1;	zeros[1] = zero2; zeros[2] = zero3;
		this.zeroPoly.calcConsFromZeros( zeros );
		this.denom = new Polynomial(2);
		PVector poles[] = new PVector[2];
		poles[0] = pole1; poles[1] = pole2;
		this.denom.calcConsFromZeros( poles );
	}

	// (c-f_p)/(c-z)=(b-f_i)/(b-z)-(1/z_p)*(1+y)/(c+y)(b-z)(c-z). 
	// Assuming b*f_i = f_pc && c*f_p=f_ib, get 0 on the RHS. 
	// Therefore, b=f_ic/f_p, c=- 1/z_p.
	// If (1+y)/(c+y)=(b-z)/(b-z_p)=(c-f_p)/(c-z_0)=(b-f_i)/(b-z_0), then we're left with just (c-f_p)/(c-z)=(b-f_i)/(b-z) as we were aiming for :)
	FixThree( PVector zero1, PVector zero2, PVector zero3, PVector pole1, PVector pole2, PVector pt1, PVector pt2 )
	{
	    if( pole1.x == pole2.x && pole1.y == pole2.y )
	    {
		// Both pairs coincide here. Z=0 and D=1 give the identity.
		if( pt1.x == pt2.x && pt1.y == pt2.y )
		{
		    PVector coefs[] = new PVector[1];
		    coefs[0] = new PVector(0,0);
		    zeroPoly = new Polynomial(0,coefs);// a_0 = 0
		    // Polynomial copies the array entries into its own array, so replacing coefs[0] does
		    // not change zeroPoly.
		    coefs[0] = new PVector(1,0);
		    denom = new Polynomial(0,coefs); // b_0 = 1
		    return;
		}
		else
		{
	            this.zeroPoly = new Polynomial(4);
		    PVector zeros[] = new PVector[4];
		    zeros[0] = zero1;	zeros[1] = zero2; zeros[2] = zero3; zeros[3] = pole1;
		    this.zeroPoly.calcConsFromZeros( zeros );
		    PVector coefs[] = new PVector[1];
		    // D is the constant -Z(pt1)/(pt2-pt1). Then f(pt1)=pt1+(pt2-pt1)=pt2. If pt1 equals
		    // pt2, this divides by zero.
		    coefs[0] = cMult( cNeg(zeroPoly.out(pt1)),
					cInverse(cAdd(pt2,cNeg(pt1))) ); // b_0 with b_1 = 1
		    this.denom = new Polynomial(0,coefs);
		    return;
		}
	    }
	    else   // Can have a_1 at best
	    {
	        this.zeroPoly = new Polynomial(3);
		PVector zeros[] = new PVector[3];
		zeros[0] = zero1;	zeros[1] = zero2; zeros[2] = zero3;
		this.zeroPoly.calcConsFromZeros( zeros );
		PVector coefs[] = new PVector[3];
		PVector x = cMult( cNeg(zeroPoly.out(pole1)),cInverse(cAdd(pole2,cNeg(pole1))) );   // (c-f_p)/(c-z_p)
		PVector y = cMult( cNeg(zeroPoly.out(pt1)),cInverse(cAdd(pt2,cNeg(pt1))) );   // (b-f_i)/(b-z_i)
		PVector q = cMult(pole1,pole1); 
		PVector r = cMult(pt1,pt1); 
		coefs[2] = new PVector( -1, 0 );                         // b_2 = -1
		coefs[1] = cMult( cAdd( cAdd( x, cNeg(y) ), cAdd( q, cNeg(r) ) ),
		                                       cInverse( cAdd( pole1, cNeg(pt1) ) ) );    // b_1
				            		                                                               	  // b_1 = ((x-y)+(q-r))/(c-f_i)
		coefs[0] = cAdd( x, cAdd(q,cNeg(cMult(coefs[1],pole1))) ); // b_0 = x+(c^2-b_1*c); c=f_p
		this.denom = new Polynomial(2,coefs);
	    }
	}

	public PVector out( PVector z )
	{
                PVector denomAtZ = denom.out(z);
		// This is f(z)=z-Z(z)/D(z). Every zero of zeroPoly maps to itself. Where D is zero the
		// result is not finite.
		return cMult( cAdd( cNeg( zeroPoly.out(z) ), cMult( z, denomAtZ ) ), cInverse(denomAtZ) );
	}
    }


    /* Draggable ball class for mouse manipulation the transformation */

    class DraggableBall
    {
      PVector bpos;
      int ballRadius;
      boolean overBall;
      boolean locked;
      float xOffset;
      float yOffset;
      int fillColor;	// current color
      int baseColor;	// if not overBall
      int edgeColor;	// if overBall

      DraggableBall( int ballRadius, int baseColor )
      { 
        this.ballRadius = ballRadius; 
        overBall = false;
        locked = false;
        xOffset = 0.0f; 
        yOffset = 0.0f;
        this.fillColor = baseColor;  
        this.baseColor = baseColor;  
        this.edgeColor = baseColor; 
        this.bpos = new PVector(0,0,0);
      }

      public void draw()
      {
        /* Test if the cursor is over the ball: */ 
	// IDEA: could implement events in which state of a ball (or group of balls) used for each transformation is stored.
        PVector mouse = new PVector(mouseX,mouseY); 
	float distFromMouse = mouse.dist(this.bpos);
        if(distFromMouse < ballRadius) 
        {
          overBall = true;  
          if(!locked) 
          { 
	    edgeColor = color(255); 
      	    fillColor = baseColor; 
          } 
        } 
        else 
        {
	  edgeColor = baseColor;
      	  fillColor = baseColor; 
          overBall = false; 
        } 

	/* Draw ball: */

        ellipseMode(RADIUS);   // Ellipses centered on bpos, sized by radius
        // With ellipseMode(RADIUS), radius 5 draws a 10 px ball, which matches the dist <
        // ballRadius hit test.
        fill(fillColor);
	stroke(edgeColor);  // White border if overBall, base color if not
        ellipse(this.bpos.x, this.bpos.y, ballRadius, ballRadius);
      }

      // Invoke draw when mouse got pressed:
      public boolean mousePressed() 
      {
        // overBall is set in draw, so only a ball drawn in an earlier frame can be grabbed.
        if(overBall) 
        { 
          locked = true; 
          fillColor = lerpColor(baseColor,color(255),0.5f); 

	  /* Find location of ball: */

          xOffset = mouseX-bpos.x; 
          yOffset = mouseY-bpos.y; 
	  return true;
        } 
        else 
        {
          locked = false; 
	  return false;
        }
      }

      // Drag ball with mouse:
      public void mouseDragged() 
      {
        if(locked) 
        { 
          bpos.x = mouseX-xOffset; 
          bpos.y = mouseY-yOffset; 
        } 
      }

      // Invoke when mouse stops dragging stuff:
      public void mouseReleased()
      {
        locked = false; 
      }
    }

    /*
      Simple bilinear interpolation: scales vertically, then scales between
      the two results horizontally, using the lerpColor() function.
    */
    public int interpolate( PImage source, PVector sourceRealPt )
    {
      // Bilinear sampling. dx and dy are distances to the next column and row, so they weight the
      // nearer pixel. At x=3.25, rx=3, x1=4 and dx=0.75, so the result is 75% column 3 and 25%
      // column 4. PImage.get returns 0 for points outside the image, which shows as black.
      int rx = floor(sourceRealPt.x);
      int ry = floor(sourceRealPt.y);
      int x1 = rx+1;
      int y1 = ry+1;
      float dx = x1-sourceRealPt.x;
      float dy = y1-sourceRealPt.y;
      int fromcolor = source.get(rx,ry);  
      int arrivecolor = source.get(rx,y1);  
      int c2 = lerpColor( arrivecolor, fromcolor, dy );
      fromcolor = source.get(x1,ry); 
      arrivecolor = source.get(x1,y1);  
      int c1 = lerpColor( arrivecolor, fromcolor, dy );
        
      return lerpColor( c1,c2,dx);
    }

  public static void main(String args[]) 
  {
    // PApplet.main needs the sketch class name before any extra arguments.
    String[] appletArgs = { "DistortImage" };
    if( args != null )
    {
      PApplet.main(concat(appletArgs, args));
    }
    else
    {
      PApplet.main(appletArgs);
    }
  }  
}
