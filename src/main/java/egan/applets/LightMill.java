/*
 * Runs an animated two-dimensional gas simulation inside a ring, with a rotor wall placed between
 * a fixed inner and outer circular wall, and draws the particles, an averaged flow field, a radial
 * profile of particle angular momentum and four rotor histograms. init builds the widgets and
 * shrinks the font until a trial drawScene pass reports that the layout fits; setup reads the
 * control panel and builds the walls, the particles and the Particle2Dbin that advances them. A
 * low-priority thread created by start asks for a repaint roughly every tStep ms. update,
 * synchronized on the applet, reruns setup when frame is 0 and then calls drawScene, which both
 * draws the frame and advances the simulation by at least 0.01 time units. A mouse press sets
 * frame back to 0, so the next update rebuilds the whole system.
 */
package egan.applets;

import egan.graphics.GraphicsUtils;
import egan.physics.Particle2D;
import egan.physics.Particle2Dbin;
import egan.physics.Particle2DcircularWall;
import egan.physics.Particle2Dcollidable;
import egan.physics.Particle2DrotorWall;
import egan.physics.Particle2Dwall;

import java.applet.Applet;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.TextArea;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DecimalFormat;
import java.util.Random;

/**
 * The applet is its own Runnable and MouseListener; update, setThermalFlux, the repaint check in
 * run and most mouse handlers lock this object, so these never change the simulation while a frame
 * is being built.
 */
public class LightMill extends Applet implements Runnable,MouseListener
{
    private static final long serialVersionUID = 1L;
    
    // Variables controlling animation frame rate
    boolean mouseIN = false;
    /**
     * Counts completed frames; 0 means the next update must run setup(false) before drawing, and
     * mousePressed uses this to force a rebuild.
     */
    long    frame = 0;
    /**
     * Wall-clock ms of the last frame that drew; both run and update compare the clock against it,
     * and a clock reading earlier than it also counts as due.
     */
    long paintTime = 0;
    long    tStep = 10;                    // animation time step (ms)
    /**
     * Volatile so the run loop sees the value written by stop or start; the loop keeps going only
     * while this still refers to the thread running it.
     */
    private volatile Thread animThread;
    
    // Some graphics preliminaries
    Image offscreenImage;
    Graphics offscreenGraphics;
    /**
     * fh and fd are the font ascent and descent, and ft, their sum, is the line height used
     * throughout the layout.
     */
    int fontsize = 16,fh,fd,ft;
    Font f;
    FontMetrics fm;
    
    // Formatters for output
    DecimalFormat df3,df12;
    
    // Control panel for program
    CPanel cpanel;   
    Checkbox showParticles, showFlow;
    TextArea txt;
    /**
     * Restored by each setup; rotation log lines are appended below it.
     */
    static final String initText = "Results:";
    
    // Other global variables
    int nParticles;
    /**
     * maxV sets the time step together with spaceStep; it starts at twice initialVelocity and is
     * read back from bin after some collisions.
     */
    double particleRadius,particleMass,initialVelocity,maxV;
    Particle2D[] particles;
    /**
     * timeStep is always spaceStep/maxV; totalElapsedTime adds up simulated time and drives the
     * log written every 100 time units.
     */
    double spaceStep, timeStep, totalElapsedTime;
    /**
     * Passed to bin.setupGrid, whose result becomes spaceStep.
     */
    int maxppg = 3;
    
    // Variables for histogrammed plot of angular momentum as fn. of radius
    double[] TVbins=null, TVcount=null;
    
    // Variables for plot of average flow velocities
    double[][][] Vbins = null;
    /**
     * Vbins[i][j] sums the two rotor-frame velocity components over a 40 by 40 grid covering
     * [-1,1] squared, and Vcount[i][j] counts the samples; both keep growing across frames until
     * setup discards them.
     */
    double[][] Vcount = null;
    
    // Walls
    Particle2Dwall[] walls; Particle2DrotorWall rotor;
    /**
     * Lengths are in units of the outer radius; the squared radii let the flow plot skip cells
     * whose centres lie outside the annulus.
     */
    final double minRad=0.1, maxRad=1.0, minRadSq=minRad*minRad, maxRadSq=maxRad*maxRad;
    /**
     * The walls array holds the two circular walls followed by the rotor, so nWalls is 3 and
     * palette has one row for each wall.
     */
    final int rotorVanes = 4; final int nCircularWalls = 2, nWalls = nCircularWalls+1;
    
    // Colours
    Color[][] palette = {
            {new Color(0xCC99EE)},
            {new Color(0xCCCCCC)}, // light grey
            {Color.black,Color.white}
            };

    
    /**
     * Lays out the widgets and searches downward from font size 16 for the largest size at which
     * drawScene's trial pass fits.
     */
    public void init()
    {
        while(true) {
            f = new Font(GraphicsUtils.getNiceFont(this),Font.PLAIN,fontsize); setFont(f);
            fm = getFontMetrics(f);
            fh = fm.getAscent(); fd = fm.getDescent(); ft=fh+fd;
            df3 = new DecimalFormat(); df3.setMaximumFractionDigits(3);
            df12 = new DecimalFormat(); df12.setMaximumFractionDigits(12);
            
            // The widgets are created anew on each pass so they take the current font; the end of
            // the loop removes them again.
            cpanel = new CPanel(this); cpanel.setup(); cpanel.setFont(f); add(cpanel);
            txt = new TextArea(initText,1,25); txt.setEditable(false); txt.setFont(f); add(txt);
            
            showParticles = new Checkbox("Show particles",true);
            showFlow = new Checkbox("Show flow",true);
            showParticles.setFont(f); showFlow.setFont(f);
            add(showParticles); add(showFlow);
            
            validate();
            // setup(true) builds a single particle, which is enough to create the offscreen buffer
            // and the rotor that the trial drawScene reads.
            setup(true);
            // Trial layout pass: if the text, panel and plot area do not fit the applet's height
            // and width, the loop shrinks the font by one and rebuilds the widgets until drawScene
            // reports a fit, or the font is down to size 1.
            if(drawScene(offscreenGraphics,getSize().width,getSize().height,true) || fontsize==1) {
                return;
            }
            fontsize--;
            // The old widgets must go before the next pass adds new ones, or both sets would stay
            // in the layout.
            remove(cpanel); remove(txt); remove(showParticles); remove(showFlow);
            validate();
        }
    }
    
    /**
     * Number of 100-time-unit marks already logged to the text area; setup resets it together with
     * the text.
     */
    int HundredsCount;
    /**
     * Rebuilds the offscreen buffer at the current applet size and the whole simulation from the
     * control panel; dummy true creates only one particle, for init's layout trial.
     */
    void setup(boolean dummy)
    {
        int w = getSize().width;
        int h = getSize().height;
        HundredsCount=0; txt.setText(initText);
        // The previous buffer's resources are released before a new one of the current size
        // replaces it.
        if(offscreenGraphics!=null) {offscreenGraphics.dispose(); offscreenImage.flush();}
        offscreenImage = createImage(w,h);
        offscreenGraphics = offscreenImage.getGraphics();
        GraphicsUtils.setAA(offscreenGraphics);
        
        // 1. Read variables from control panel:
        // Units: distance=fraction of outer radius
        double rotorMinRad = cpanel.getVal(CPanel.rotorMinRadCh)/100.0*maxRad;
        double rotorMaxRad = cpanel.getVal(CPanel.rotorMaxRadCh)/100.0*maxRad;
        double rotorHoleSize = cpanel.getVal(CPanel.rotorHoleSizeCh)/100.0*maxRad;
        int rotorHoleCount = cpanel.getVal(CPanel.rotorHolesCh);
        double rotorDensity = cpanel.getVal(CPanel.rotorDensityCh);
        nParticles = dummy ? 1 : cpanel.getVal(CPanel.partNumCh);
        // Radius, mass, thermal density and flux are read as base-ten exponents; a setting of -2
        // gives 0.01.
        particleRadius = Math.pow(10,cpanel.getVal(CPanel.partRadCh)); 
        particleMass = Math.pow(10,cpanel.getVal(CPanel.partMassCh)); 
        initialVelocity = cpanel.getVal(CPanel.partVelCh); 
        double totalThermalDensity = Math.pow(10,cpanel.getVal(CPanel.thermCh));
        double thermalFluxDensity = Math.pow(10,cpanel.getVal(CPanel.fluxCh));
        // Both friction values are the panel integers divided by CPanel.frictionFactor.
        double rotorFrictionParam = cpanel.getVal(CPanel.rotorFrictionCh)/CPanel.frictionFactor;
        double wallFrictionParam = cpanel.getVal(CPanel.wallFrictionCh)/CPanel.frictionFactor;
        
        // 2. Create walls
        walls = new Particle2Dwall[nWalls];
        // Array order matters: drawScene colours wall i with palette[i], and particle placement
        // tests all three walls.
        walls[0] = new Particle2DcircularWall(0,0,-1.0,wallFrictionParam);
        walls[1] = new Particle2DcircularWall(0,0,minRad,wallFrictionParam);
        // The rotor is also kept in its own field so drawScene can read its state and histograms
        // directly.
        walls[2] = rotor = new Particle2DrotorWall(0,0,rotorMinRad,rotorMaxRad,
                rotorHoleCount,rotorHoleSize,rotorVanes,0,0,rotorDensity,particleMass,
                totalThermalDensity,thermalFluxDensity,rotorFrictionParam);
        
        // 3. Discard histograms for AM profile and particle velocity profile, so they are rebuilt
        TVbins = null;
        // drawScene allocates fresh histograms when these are null, so the averages restart with
        // the new configuration.
        Vbins = null;
        
        // 4. Create particles
        Random ran = new Random();
        //  fix seed for repeatable results if you want
        int rr = cpanel.getVal(CPanel.iniCh);
        if(rr>0) {
            // Reseeding from a fixed seed, then chaining the seed rr times, gives a repeatable but
            // distinct sequence for each positive value of the set. A value of 0 keeps the
            // unseeded generator.
            ran.setSeed(1234512345); for(int i=0; i<rr; i++) {ran.setSeed(ran.nextLong());}
        }
        // The array is sized once here and drawScene reads nParticles entries from it every frame.
        particles = new Particle2D[nParticles];
        // partAM sums the particles' angular momenta and sumR their distances from the centre;
        // together they give the spin correction below.
        double partAM = 0.0, sumR=0.0;
        //  - loop over particles
        for(int i=0; i<nParticles; i++) {
            //  - random direction of velocity, speed = initialVelocity
            double theta = ran.nextDouble()*2*Math.PI; Particle2D p;
            particles[i] = p = new Particle2D(i,particleMass,particleRadius,0,0,
                    initialVelocity*Math.cos(theta),initialVelocity*Math.sin(theta),
                    false,false);
            //  - uniform spatial distribution within outer ring at t=0
getposition:while(true) {
                // Rejection sampling: a point drawn uniformly in the square is kept only if all
                // three walls accept it and it overlaps no earlier particle, otherwise a new point
                // is drawn, with no limit on retries.
                double x,y;
                p.x = x = 2.0*(ran.nextDouble()-0.5)*maxRad;
                p.y = y = 2.0*(ran.nextDouble()-0.5)*maxRad;
                //  - check on spatial limits
                if(!walls[0].particleOK(p) || !walls[1].particleOK(p) ||
                   !walls[2].particleOK(p)) continue;
                //  - check that it's not touching any other particle
                for(int j=0; j<i; j++) {
                   // A single overlap abandons this position and restarts the outer loop with a
                   // fresh random point.
                   if(p.overlap(particles[j])) continue getposition;
                }
                sumR += Math.sqrt(x*x+y*y);
                break getposition;
            }
            // The particle is counted only after a position is accepted, so partAM matches the
            // final positions.
            partAM += particles[i].angularMomentum();
        }
        // Cancel the particles' net angular momentum with an added tangential velocity
        double vinc = -partAM/sumR/particleMass;
        //   - cycle through changing each particle's velocity
        for(int i=0; i<nParticles; i++) {
            Particle2D p = particles[i]; double x=p.x, y=p.y;
            // (−y, x)/xmag is the unit counter-clockwise tangent at the particle's position.
            double xmag=Math.sqrt(x*x+y*y);
            p.changeVelocity(-y*vinc/xmag,x*vinc/xmag);
        }
        
        // 5. Compute initial max velocity and timestep
        maxV = 2.0*initialVelocity;
        
        // 6. Call Particle2Dbin constructor, thereby computing initial timestep
        bin = new Particle2Dbin(particles,nParticles,walls,nWalls,
                particleRadius,maxV,-1.0,1.0,-1.0,1.0);
        // The grid spacing returned here sets the time step; for example spaceStep 0.05 with maxV
        // 2 gives timeStep 0.025.
        spaceStep = bin.setupGrid(maxppg);
        timeStep = spaceStep/maxV;
        // Particles are sorted into the grid only after it is set up.
        bin.binParticles();
        
        // 7. Initial elapsed time to be zeroed
        totalElapsedTime = 0;
    }
    
    /**
     * Holds the particles and walls and advances them; created by setup and used by drawScene
     * every frame.
     */
    Particle2Dbin bin;
    
    /**
     * Polls every 20 ms and requests a repaint once more than tStep ms have passed since the last
     * drawn frame; update does the actual work.
     */
    public void run()
    {
        // Each start() runs this again, so the listener is taken off first and only one stays
        removeMouseListener(this); addMouseListener(this);
        Thread thisThread = Thread.currentThread();
        // Any thread that start has replaced, or that stop has cleared, leaves the loop at its
        // next check.
        for(;animThread==thisThread;) {
            long t = System.currentTimeMillis();
            synchronized(this) {
                if((t-paintTime)>tStep || t<paintTime) {
                    repaint();
                }
            }
            // sleep a little before checking again; stop if interrupted
            try {
                // An interrupt during the sleep ends the loop and the thread.
                Thread.sleep(20);
            } catch(Exception e) {
                break;
            }
        }
    }
    
    public void start()
    {
        // A new thread is created on each start; an older one still running exits because
        // animThread no longer refers to it.
        animThread = new Thread(this);
        animThread.start();
        animThread.setPriority(Thread.MIN_PRIORITY);
    }
    public void stop()
    {
        // Stops animation within about one 20 ms sleep, when the loop next compares animThread.
        animThread = null;
    }

    public void paint(Graphics g)
    {
        // Paints from the system go through the same throttled update, so they also advance the
        // simulation.
        update(g);
    }
    
    /**
     * Draws and advances a frame only when at least tStep ms have passed since the last one, so
     * run's requests and system paints together cannot go faster than that.
     */
    public synchronized void update(Graphics g)
    {
        long t = System.currentTimeMillis();
        if((t-paintTime)>=tStep || t<paintTime) 
        {
            paintTime = t;
            int w = getSize().width;
            int h = getSize().height;
            
            // 1. Setup particles if this hasn't been done yet
            if(frame==0) {
                setup(false);
            }
            
            // Drawing goes to the offscreen image first, then the finished image is copied in one
            // call, so a half-drawn frame never appears.
            drawScene(offscreenGraphics,w,h,false);
            g.drawImage(offscreenImage,0,0,null);
            
            maybeShowStatus(g);
            frame++;
        }
    }
    
    /**
     * With trial true it fills the background, writes the text, lays out positions and returns
     * whether the histogram area is over 30 px tall and the panel and text area fit the width,
     * without drawing the scene or advancing time. Otherwise it draws everything, advances the
     * simulation and returns true. Histogram sums added during a trial pass are discarded because
     * setup sets them to null.
     */
    public boolean drawScene(Graphics g, int w, int h, boolean trial) {
        g.setColor(Color.white);
        g.fillRect(0,0,w,h);

        // Scale: pixels per unit length
        double pix = w/3.0; int ipix = (int)pix;

        // compute angular momentum and velocity distribution
        int TVnb=40; double TVbsize = 1.0/TVnb;
        if(TVbins==null) {TVbins=new double[TVnb]; TVcount=new double[TVnb];}
        // 40 bins of width 0.05 on each axis across [-1,1]; xx = −0.97 gives bin 0, and xx = 1.0
        // would give 40, which is clamped to 39.
        int Vnb=40; double Vbsize = 2.0/Vnb;
        if(Vbins==null) {Vbins=new double[Vnb][Vnb][2]; Vcount=new double[Vnb][Vnb];}
        double x,y,r,am,partAM=0,rotAM=rotor.angularMomentum();
        //   - to transform between the rotor frame and the standard (non-rotating) frame
        double rc=rotor.vaneC[0],rs=rotor.vaneS[0],omega=rotor.rotorAV;
        for(int i=0; i<nParticles; i++) 
        {
            Particle2D pi = particles[i];
            am = pi.angularMomentum();
            x = pi.x; y = pi.y; r = Math.sqrt(x*x+y*y);
            double vx=pi.vx,vy=pi.vy;
            partAM += am;
            int ibin=(int)Math.floor(r/TVbsize); if(ibin>=TVnb){ibin=TVnb-1;}
            // Each bin collects am/r and a count, and the profile plots their ratio as the average
            // tangential term.
            TVbins[ibin] += am/r; TVcount[ibin]++;
            // (xx, yy) is the position rotated by minus the rotor angle, so it is fixed relative
            // to the vanes.
            double xx = x*rc+y*rs, yy = -x*rs+y*rc;
            int xbin=(int)Math.floor((xx+1)/Vbsize); if(xbin>=Vnb){xbin=Vnb-1;}
            int ybin=(int)Math.floor((yy+1)/Vbsize); if(ybin>=Vnb){ybin=Vnb-1;}
            // The velocity is rotated into the rotor frame and (yy·omega, −xx·omega) is added,
            // which removes the rigid rotation (−omega·yy, omega·xx), so each cell sums the flow
            // relative to the turning rotor.
            Vbins[xbin][ybin][0] += vx*rc+vy*rs+yy*omega;
            Vbins[xbin][ybin][1] += -vx*rs+vy*rc-xx*omega;
            Vcount[xbin][ybin]++;
        }
        double partKE = 0, rotKE = rotor.kineticEnergy(), 
               bTh = rotor.blackThermalEnergy(), wTh = rotor.whiteThermalEnergy();
        for(int i=0; i<nParticles; i++) {
            partKE += particles[i].kineticEnergy();
        }
        // Total kinetic energy of ½·m·v² per particle, inverted to give the root-mean-square
        // speed.
        double rmsVel = Math.sqrt(2.0*partKE/(particleMass*nParticles));
        // measure mean free path
        double mfp=0;
        for(int i=0; i<nParticles; i++) {
            mfp += particles[i].meanFreePath();
        }
        mfp /= nParticles;
        
        // Text: compile into neat columns
        g.setColor(Color.black);
        // Text starts one line below whichever is lower, the text area or the flow checkbox.
        int Aty1=ft+Math.max(txt.getLocation().y+txt.getSize().height,
                                  showFlow.getLocation().y+showFlow.getSize().height);
        // Two text columns: the left one starts at x = ft and the right one at half the width.
        int tx1=ft, ty1=Aty1, tx2=w/2, ty2=Aty1, gap=ft/3;
        // Log the rotation every 100 time units
        if(totalElapsedTime>=100.0*(HundredsCount+1)) {
            HundredsCount++; 
            txt.append("\nAt t="+(100.0*HundredsCount)+
               ", rotation was "+df3.format(rotor.rotorPhase));
        }
        g.drawString("Net rotation (radians) = "+df3.format(rotor.rotorPhase),tx1,ty1+=ft); 
        g.drawString("Elapsed time = "+df3.format(totalElapsedTime),tx1,ty1+=ft); ty1+=gap;
        g.drawString("AM of particles = "+df12.format(partAM),tx1,ty1+=ft); 
        g.drawString("AM of rotor = "+df12.format(rotAM),tx1,ty1+=ft); 
        g.drawString("Total AM = "+df12.format(partAM+rotAM),tx1,ty1+=ft); 
        g.drawString("Rotor's mass = "+df12.format(rotor.rotorMass),tx1,ty1+=ft);
        g.drawString("Rotor's I = "+df12.format(rotor.rotorI),tx1,ty1+=ft);
        g.drawString("KE of rotor = "+df12.format(rotKE),tx2,ty2+=ft); ty2+=gap;
        g.drawString("KE of particles = "+df12.format(partKE),tx2,ty2+=ft); 
        g.drawString("RMS particle velocity = "+df12.format(rmsVel),tx2,ty2+=ft); 
        g.drawString("Particle mean free path = "+df12.format(mfp),tx2,ty2+=ft); ty2+=gap;
        g.drawString("Black thermal energy = "+df12.format(bTh),tx2,ty2+=ft); 
        g.drawString("Black thermal velocity = "+df12.format(rotor.thermalVelocity(0)),tx2,ty2+=ft); 
        g.drawString("White thermal energy = "+df12.format(wTh),tx2,ty2+=ft); 
        g.drawString("White thermal velocity = "+df12.format(rotor.thermalVelocity(1)),tx2,ty2+=ft); 
        g.drawString("Total energy = "+df12.format(rotKE+partKE+bTh+wTh),tx2,ty2+=ft); 
        
        // Centre of scene: horizontally centred, below the text
        int cx=w/2, cy=Math.max(ty1,ty2)+2*ft+ipix;
        
        if(!trial) {
            // Draw the walls
            for(int i=0; i<nWalls; i++) {
                walls[i].draw(g,palette[i],cx,cy,pix);
            }
        
            // Particles
            if(showParticles.getState()) {
                // Particles are drawn at least one pixel in radius however small particleRadius
                // is.
                int prad = (int)(pix*particleRadius);
                if(prad<1){prad=1;}
                for(int i=0; i<nParticles; i++) {
                    int ix=cx+(int)(particles[i].x*pix);
                    // Screen y grows downward, so simulation y is subtracted.
                    int iy=cy-(int)(particles[i].y*pix);
                    // Paint particle: make fast ones stand out
                    if(particles[i].speed()>rmsVel) {g.setColor(Color.red);}
                    else                            {g.setColor(Color.blue);}
                    // Particles faster than the RMS speed are drawn red and the others blue.
                    g.drawLine(ix,iy,ix,iy); g.fillOval(ix-prad,iy-prad,2*prad,2*prad);
                }
            }
        
            // Draw the flow variable - some normalisation here!
            if(showFlow.getState()) {
                // Find maximum
                double Vmax = 0;
                // First pass: largest mean velocity magnitude among filled cells whose centres lie
                // strictly inside the annulus.
                for(int i=0; i<Vnb; i++) {
                    double x0 = -1+(0.5+i)*Vbsize;
                    for(int j=0; j<Vnb; j++) {
                        if(Vcount[i][j]<=0) continue; // i.e. only run when Vcount>0
                        double y0 = -1+(0.5+j)*Vbsize, rsq=x0*x0+y0*y0;
                        if(rsq<=minRadSq || rsq>=maxRadSq) continue;
                        //   max velocity
                        double vx=Vbins[i][j][0], vy=Vbins[i][j][1];
                        double v = Math.sqrt(vx*vx+vy*vy)/Vcount[i][j];
                        if(v>Vmax) {Vmax = v;}
                    }
                }
                // After this scaling the fastest cell's arrow is 2·Vbsize = 0.1 units long, the
                // width of two cells, and the other arrows are in proportion.
                Vmax = 0.5*Vmax/Vbsize;                
                for(int i=0; i<Vnb; i++) {
                    double x0 = -1+(0.5+i)*Vbsize;
                    for(int j=0; j<Vnb; j++) {
                        if(Vcount[i][j]<=0) continue;
                        double vs=Vmax*Vcount[i][j]; 
                        double vx=Vbins[i][j][0]/vs,vy=Vbins[i][j][1]/vs;
                        double y0 = -1+(0.5+j)*Vbsize, rsq=x0*x0+y0*y0;
                        if(rsq<=minRadSq || rsq>=maxRadSq) continue;
                        double x1 = x0+vx, y1 = y0+vy;
                        // rotate from the rotor frame back to the fixed frame
                        double xx = x0*rc-y0*rs, yy = x0*rs+y0*rc;
                        double xx1 = x1*rc-y1*rs, yy1 = x1*rs+y1*rc;
                        int ix0=cx+(int)(xx*pix), iy0=cy-(int)(yy*pix);
                        g.setColor(Color.gray);
                        g.drawLine(ix0,iy0,cx+(int)(xx1*pix),cy-(int)(yy1*pix));
                        g.setColor(Color.black);
                        // A single black pixel marks the cell centre where the arrow starts.
                        g.drawLine(ix0,iy0,ix0,iy0);                    
                    }
                }
            }
            
            // Draw angular momentum distribution: don't make too wide!
            int aScale =(cx-ipix-2*ft)/2, aX=ft+aScale, aY0=cy;
            double TVmax=0;
            for(int i=0; i<TVnb; i++) {
                // Empty bins give 0/0 = NaN, which fails the comparison and so never raises TVmax.
                double aam = Math.abs(TVbins[i]/TVcount[i]);
                if(aam>TVmax) {TVmax=aam;}
            }
            // - rotor
            g.setColor(Color.gray);
            // Each rotor segment is drawn as a grey band spanning its radial range, upward from
            // the ring's centre height.
            for(int i=0; i<rotor.rotorSegCount; i++) {
                g.fillRect(aX-aScale,aY0-(int)(pix*rotor.rotorSegH[i]),2*aScale,
                            (int)(pix*(rotor.rotorSegH[i]-rotor.rotorSegL[i])));
            }
            // - inner wall
            g.setColor(palette[1][0]);
            g.fillRect(aX-aScale,aY0-(int)(pix*minRad),
                        2*aScale,(int)(pix*minRad));
            // - particles
            double bScale = (pix*maxRad)/TVnb;
            // Bar i covers radii i to i+1 bins above aY0; a positive average makes iam negative
            // and draws a red bar to the left, a negative average a black bar to the right, and an
            // empty bin casts NaN to 0 and draws nothing.
            for(int i=0; i<TVnb; i++) {
                int iam = -(int)(aScale*TVbins[i]/TVcount[i]/TVmax);
                if(iam<0) {
                    g.setColor(Color.red);
                    // The height is the difference of the two truncated edges, so adjacent bars
                    // meet without gaps.
                    g.fillRect(aX+iam,aY0-(int)((i+1)*bScale),-iam,
                                              (int)((i+1)*bScale)-(int)(i*bScale)); }
                else {
                    g.setColor(Color.black);
                    g.fillRect(aX,aY0-(int)((i+1)*bScale),iam,
                                              (int)((i+1)*bScale)-(int)(i*bScale)); }
            }
            g.setColor(Color.black);
            g.drawString("Average",ft/2,aY0+=ft);
            g.drawString("particle",ft/2,aY0+=ft);
            g.drawString("tangential",ft/2,aY0+=ft);
            g.drawString("velocity",ft/2,aY0+=ft);        
        }
        
        // Friction histograms
        int nbins = 20; boolean frict = rotor.hasFriction;
        // The histogram strip runs from two lines below the ring down to two lines above the
        // bottom edge.
        int hY0 = cy+ipix+2*ft, whichHist; double max,bsum,wsum;
        int hH0 = h-2*ft-hY0;
        if(trial) {
            // The trial pass stops here, before any histogram drawing or time evolution.
            return  hH0>30 && cpanel.getSize().width<=w && txt.getSize().width<=w;
        }
        // (set up correct net momentum diff for plot)
        for(int i=0; i<nbins; i++) {
            double diff = rotor.momentumHist[0][i]-rotor.momentumHist[1][i];
            if(diff>0) {
                rotor.diffHist[0][i]=diff; rotor.diffHist[1][i]=0;
            }else {
                rotor.diffHist[0][i]=0; rotor.diffHist[1][i]=-diff;
            }
        }
        // Each histogram has a black and a white bar per bin; for w = 830, hxNb = 5, hW = 200 and
        // the gaps hX0 are 6 px.
        int nHistograms = 4, hY=hY0+hH0, hxNb = w/nHistograms/(2*nbins), hW=hxNb*(2*nbins);
        int hX0 = (w-nHistograms*hW)/(1+nHistograms), border=4;
        double histograms[][][] = {rotor.collisionsHist,rotor.momentumHist,rotor.diffHist,rotor.amHist};
        String histname[] = {"Collisions","Linear momentum","Momentum difference","Angular momentum"};
        for(int ii=0; ii<nHistograms; ii++) 
        {
            // With rotor friction the angular-momentum histogram (ii==3) draws one extra bin, the
            // angular momentum removed by friction, in green/red; otherwise els is 0.
            int els = (ii==3 && frict) ? 1 : 0;
            // In the friction case histNb is 21, so amHist rows are read at index nbins as well.
            int histNb = nbins+els, hX = hX0+ii*(hW+hX0);
            g.setColor(Color.gray);
            g.fillRect(hX-border,hY-hH0-border,
                    hW+2*border+els*2*hxNb,hH0+2*border);
            double[][] hist = histograms[ii];
            max=0; bsum=0; wsum=0;
            for(whichHist=0; whichHist<2; whichHist++) {
                for(int i=0; i<histNb; i++) {
                    // max is the largest magnitude in either row, used to scale both; bsum and
                    // wsum are the row totals shown in the label.
                    max = Math.max(max,Math.abs(hist[whichHist][i]));
                    if(whichHist==0) {bsum+=hist[whichHist][i];}
                    else             {wsum+=hist[whichHist][i];}
                }
            }
            // A histogram that is all zero shows only its grey background, with no bars or labels.
            if(max!=0.0) {
                for(whichHist=0; whichHist<2; whichHist++) {
                    g.setColor(whichHist==0 ? Color.black : Color.white);
                    for(int i=0; i<histNb; i++) {
                        if(i==nbins) {g.setColor(whichHist==0? Color.green:Color.red);}
                        // Bars are scaled so the largest magnitude spans hH0; positive values rise
                        // above the baseline hY and negative ones hang below it.
                        int hh = -(int)(hH0*hist[whichHist][i]/max);
                        if(hh>0) {
                            // Bin i's black bar sits at slot 2i and its white bar at slot 2i+1.
                            g.fillRect(hX+(2*i+whichHist)*hxNb,hY,hxNb,hh);
                        }else {
                            g.fillRect(hX+(2*i+whichHist)*hxNb,hY+hh,hxNb,-hh);
                        }
                    }
                }
                g.setColor(Color.black);
                g.drawString(histname[ii],hX,hY+2*border+ft);
                g.drawString("Max "+df3.format(max)+" diff "+df3.format(bsum-wsum),hX,hY-hH0-border-1);
            }
        }
        
        // 6. Evolve particle motion for specified timeStep
        double sumTime=0, tec, elapsedTime;
        // Each frame advances at least 0.01 time units, one timeStep at a time.
        while(sumTime<0.01) {
            // Within one timeStep, bin.tec gives the next interval to advance; when it exceeds
            // what remains of the step, only the remainder is evolved and the step ends.
            for(elapsedTime=0;;) {
                tec = bin.tec(timeStep);
                double tremainder = timeStep-elapsedTime;
                if(tec>tremainder) {
                    // When a step ends exactly on an event there is no remainder, so nothing more
                    // is evolved.
                    if(tremainder>0) {
                        bin.evolve(tremainder); bin.resetEC();
                        sumTime += tremainder;
                    }
                    break;
                }
                bin.evolve(tec); elapsedTime += tec; sumTime += tec;
                Particle2Dcollidable ec1 = bin.getEC1();
                Particle2D ec2 = bin.getEC2();
                if(ec1 != null) {
                    // A non-negative code updates maxV from bin and recomputes timeStep, for
                    // example spaceStep 0.05 and maxV 2.5 give 0.02; a negative code calls resetEC
                    // instead.
                    int cc = bin.getCollisionCode();
                    ec1.collide(ec2,cc);
                    if(cc>=0) {
                        maxV = bin.getMaxV();
                        timeStep = spaceStep/maxV;
                    }else {
                        bin.resetEC();
                    }
                }
            }
        }
        // The frame's simulated time feeds the elapsed-time display and the 100-unit log.
        totalElapsedTime += sumTime;
        return true;
    }
    
    /**
     * Synchronized so the flux cannot change partway through a frame built in update.
     */
    public synchronized void setThermalFlux(double thermalFlux) {
        rotor.setThermalFlux(thermalFlux);
    }
    
    String statusString = "";
    public void showStatus(String s)
    {
        // The message is also kept so that every frame paints it onto the applet itself.
        super.showStatus(s); statusString=s;
    }
    // Draw the status message onto the applet itself
    void maybeShowStatus(Graphics g)
    {
        // An empty message, as set by mouseExited, draws nothing.
        if(statusString.length()!=0) {
            GraphicsUtils.showStatus(statusString,g,this);
        }
    }
    public synchronized void mouseEntered(MouseEvent e) 
    {
        mouseIN = true;
        showStatus("Click to redraw");
    }

    public synchronized void mouseExited(MouseEvent e) 
    {
        mouseIN = false;
        showStatus("");
    }

    public synchronized void mousePressed(MouseEvent e) 
    {
        // With frame at 0 the next update reruns setup(false), rebuilding the system from the
        // current panel values; the status hint is then shown again.
        frame=0;
        mouseEntered(null);
    }

    public void mouseReleased(MouseEvent e) 
    { }

    public void mouseClicked(MouseEvent e) 
    { }
}
