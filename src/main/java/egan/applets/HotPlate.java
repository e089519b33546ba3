package egan.applets;

import egan.graphics.GraphicsUtils;
import egan.physics.Particle2D;
import egan.physics.Particle2Dbin;
import egan.physics.Particle2Dcollidable;
import egan.physics.Particle2DflatWall;
import egan.physics.Particle2DplateWall;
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
 * Particles in the unit box with a plate at its centre. The animation thread only requests
 * repaints; update does the setup, drawing and physics.
 */
public class HotPlate extends Applet implements Runnable,MouseListener
{
    private static final long serialVersionUID = 1L;
    
    // Variables controlling animation frame rate
    boolean mouseIN = false;
    /**
     * 0 means the next update rebuilds the particles. mousePressed and a finished repeatable run
     * set it that way.
     */
    long    frame = 0;
    long paintTime = 0;
    long    tStep = 10;                    // animation time step (ms)
    /**
     * Written by start and stop on one thread and read by run's loop on another.
     */
    private volatile Thread animThread;
    
    // Some graphics preliminaries
    Image offscreenImage;
    Graphics offscreenGraphics;
    int fontsize = 16,fh,fd,ft;
    Font f;
    FontMetrics fm;
    
    // Formatters for output
    DecimalFormat df3,df12;
    
    // Control panel for program
    HPanel cpanel;   
    Checkbox showParticles;
    TextArea txt;
    static final String initText = "Results:";
    
    // Other global variables
    int nParticles;
    double particleRadius,particleMass,initialVelocity,maxV;
    Particle2D[] particles;
    double spaceStep, timeStep, totalElapsedTime;
    int maxppg = 3;
    
    // Average pressure on the container walls over the last frame's evolution
    double pressure;
    
    // Walls: the container is the unit square, wrapping around at its left and right edges
    Particle2Dwall[] walls; Particle2DplateWall plate;
    /**
     * walls holds the two flat walls and then the plate. palette needs one row per wall, in the
     * same order.
     */
    final int nFlatWalls = 2, nWalls = nFlatWalls+1;
    
    // Colours
    Color boxColor = new Color(0xCC99EE);
    /**
     * The plate's row has two colours, the flat walls' rows one.
     */
    Color[][] palette = {
            {Color.black},
            {Color.black},
            {Color.black,Color.white}
            };

    
    public void init()
    {
        // A later pass only runs after a smaller font, so at most fontsize passes happen.
        while(true) {
            f = new Font(GraphicsUtils.getNiceFont(this),Font.PLAIN,fontsize); setFont(f);
            fm = getFontMetrics(f);
            fh = fm.getAscent(); fd = fm.getDescent(); ft=fh+fd;
            df3 = new DecimalFormat(); df3.setMaximumFractionDigits(3);
            df12 = new DecimalFormat(); df12.setMaximumFractionDigits(12);
            
            cpanel = new HPanel(this); cpanel.setup(); cpanel.setFont(f); add(cpanel);
            txt = new TextArea(initText,1,25); txt.setEditable(false); txt.setFont(f); add(txt);
            
            showParticles = new Checkbox("Show particles",true);
            showParticles.setFont(f);
            add(showParticles);
            
            validate();
            // A dummy setup with one particle is enough here, since only layout is measured; the
            // real particle set is built on the first update when frame is 0.
            setup(true);
            // Trial layout pass: if the text, panel and plot area do not fit the applet's height
            // and width, the loop shrinks the font by one and rebuilds the widgets until drawScene
            // reports a fit, or the font is down to size 1.
            if(drawScene(offscreenGraphics,getSize().width,getSize().height,true) || fontsize==1) {
                return;
            }
            fontsize--;
            // The widgets must be removed before the next pass, otherwise each retry would add a
            // second copy of every control.
            remove(cpanel); remove(txt); remove(showParticles);
            validate();
        }
    }
    
    int HundredsCount;
    void setup(boolean dummy)
    {
        // The offscreen buffer is rebuilt at the current size on every setup. The previous one is
        // released first.
        int w = getSize().width;
        int h = getSize().height;
        HundredsCount=0;
        if(offscreenGraphics!=null) {offscreenGraphics.dispose(); offscreenImage.flush();}
        offscreenImage = createImage(w,h);
        offscreenGraphics = offscreenImage.getGraphics();
        GraphicsUtils.setAA(offscreenGraphics);
        
        // 1. Read variables from control panel:
        // Units: distance=fraction of the box's side
        double plateSpan = cpanel.getVal(HPanel.plateWidthCh)/100.0;
        double plateHoleSize = cpanel.getVal(HPanel.plateHoleSizeCh)/100.0;
        int plateHoleCount = cpanel.getVal(HPanel.plateHolesCh);
        double plateDensity = cpanel.getVal(HPanel.plateDensityCh);
        // Values read here are settings, not indices. Radius, mass and energies are base-10
        // exponents, so radius -2 gives 0.01.
        nParticles = dummy ? 1 : cpanel.getVal(HPanel.partNumCh);
        particleRadius = Math.pow(10,cpanel.getVal(HPanel.partRadCh)); 
        particleMass = Math.pow(10,cpanel.getVal(HPanel.partMassCh)); 
        initialVelocity = cpanel.getVal(HPanel.partVelCh); 
        double totalThermalDensity = Math.pow(10,cpanel.getVal(HPanel.thermCh));
        double thermalFluxDensity = Math.pow(10,cpanel.getVal(HPanel.fluxCh));
        // Friction settings are scaled down by the panel's factor: 100 becomes 0.01.
        double plateFrictionParam = cpanel.getVal(HPanel.plateFrictionCh)/HPanel.frictionFactor;
        double wallFrictionParam = cpanel.getVal(HPanel.wallFrictionCh)/HPanel.frictionFactor;
        
        // 2. Create walls: bottom and top, each with its normal pointing into the box, and the
        //    vertical plate at the centre, moving horizontally
        walls = new Particle2Dwall[nWalls];
        walls[0] = new Particle2DflatWall(0,0,1,0,true,wallFrictionParam);
        walls[1] = new Particle2DflatWall(1,1,0,1,true,wallFrictionParam);
        walls[2] = plate = new Particle2DplateWall(0.5,0.5-plateSpan/2,0.5,0.5+plateSpan/2,
                plateHoleCount,plateHoleSize,0,plateDensity,particleMass,
                totalThermalDensity,thermalFluxDensity,plateFrictionParam,true,false);
        pressure = 0;
        
        // 3. Create particles
        Random ran = new Random();
        //  fix seed for repeatable results if you want
        int rr = cpanel.getVal(HPanel.iniCh);
        if(rr>0) {
            // Reseeding from a fixed seed, then chaining the seed rr times, gives a repeatable but
            // distinct sequence for each positive value of the set. A value of 0 keeps the
            // unseeded generator.
            ran.setSeed(1234512345); for(int i=0; i<rr; i++) {ran.setSeed(ran.nextLong());}
        }
        particles = new Particle2D[nParticles];
        double partP = 0.0;
        //  - loop over particles
        for(int i=0; i<nParticles; i++) {
            //  - random direction of velocity, speed = initialVelocity
            double theta = ran.nextDouble()*2*Math.PI; Particle2D p;
            // Created at the origin; the loop below gives its real position.
            particles[i] = p = new Particle2D(i,particleMass,particleRadius,0,0,
                    initialVelocity*Math.cos(theta),initialVelocity*Math.sin(theta),
                    true,false);
            //  - uniform spatial distribution within the box at t=0
getposition:while(true) {
                // Positions are redrawn until the particle passes all three walls and overlaps no
                // earlier particle. There is no attempt limit.
                p.x = ran.nextDouble();
                p.y = ran.nextDouble();
                //  - check on spatial limits
                if(!walls[0].particleOK(p) || !walls[1].particleOK(p) ||
                   !walls[2].particleOK(p)) continue;
                //  - check that it's not touching any other particle
                for(int j=0; j<i; j++) {
                   if(p.overlap(particles[j])) continue getposition;
                }
                break getposition;
            }
            partP += particles[i].XMomentum();
        }
        // Cancel the particles' net horizontal momentum with an equal added velocity for each
        double vinc = -partP/nParticles/particleMass;
        // Worked number: partP 0.3, 100 particles of mass 0.001 give vinc -3. That brings the
        // summed x momentum to zero.
        for(int i=0; i<nParticles; i++) {
            particles[i].changeVelocity(vinc,0);
        }
        
        // 4. Compute initial max velocity and timestep
        maxV = 2.0*initialVelocity;
        
        // 5. Call Particle2Dbin constructor, thereby computing initial timestep
        bin = new Particle2Dbin(particles,nParticles,walls,nWalls,
                particleRadius,maxV,0.0,1.0,0.0,1.0);
        // The grid must exist before binParticles, and timeStep derives from the cell size it
        // returns.
        spaceStep = bin.setupGrid(maxppg);
        // The time step is one grid cell crossed at the fastest speed. maxV starts at twice the
        // initial speed, leaving headroom before the bin reports a larger maximum.
        timeStep = spaceStep/maxV;
        bin.binParticles();
        
        // 6. Initial elapsed time to be zeroed
        totalElapsedTime = 0;
    }
    
    Particle2Dbin bin;
    
    public void run()
    {
        // Each start() runs this again, so the listener is taken off first and only one stays
        removeMouseListener(this); addMouseListener(this);
        // Kept so the loop can tell when animThread no longer names this thread.
        Thread thisThread = Thread.currentThread();
        // The loop ends once stop() clears animThread or another start() replaces it, so only the
        // most recent thread keeps animating.
        for(;animThread==thisThread;) {
            long t = System.currentTimeMillis();
            synchronized(this) {
                // Repaint is requested only when at least tStep ms have passed. The t<paintTime
                // test also covers a clock that moved backwards.
                if((t-paintTime)>tStep || t<paintTime) {
                    repaint();
                }
            }
            // sleep a little before checking again; stop if interrupted
            try {
                // Polls every 20 ms; repaint itself is rate-limited by tStep. Any exception, such
                // as an interrupt, ends the loop.
                Thread.sleep(20);
            } catch(Exception e) {
                break;
            }
        }
    }
    
    public void start()
    {
        animThread = new Thread(this);
        animThread.start();
        // The priority is set after start, so the thread may briefly run at normal priority.
        animThread.setPriority(Thread.MIN_PRIORITY);
    }
    public void stop()
    {
        animThread = null;
    }

    /**
     * Every system paint goes through update, so it can also advance the simulation.
     */
    public void paint(Graphics g)
    {
        update(g);
    }
    
    /**
     * Synchronized with setThermalFlux and the mouse handlers, so a reset or flux change never
     * lands mid-step.
     */
    public synchronized void update(Graphics g)
    {
        long t = System.currentTimeMillis();
        // This repeats the timing check under the lock, because paint can arrive from the system
        // at any time, not only from run.
        if((t-paintTime)>=tStep || t<paintTime) 
        {
            // Recorded before the work, so the tStep spacing counts from the start of this frame.
            paintTime = t;
            int w = getSize().width;
            int h = getSize().height;
            
            // 1. Setup particles if this hasn't been done yet
            if(frame==0) {
                setup(false);
            }
            
            drawScene(offscreenGraphics,w,h,false);
            g.drawImage(offscreenImage,0,0,null);
            
            maybeShowStatus(g);
            // A frame of -1 set by drawScene becomes 0 here, so the next update calls setup.
            frame++;
        }
    }
    
    public boolean drawScene(Graphics g, int w, int h, boolean trial) {
        g.setColor(Color.white);
        g.fillRect(0,0,w,h);

        // Scale: pixels per unit length
        double pix = w/2.0; int ipix = (int)pix;

        // compute momentum and energy
        double partP=0, plateP=plate.linearMomentum()*plate.nx; // the plate's momentum along x
        double partKE = 0, plateKE = plate.kineticEnergy(), 
               bTh = plate.blackThermalEnergy(), wTh = plate.whiteThermalEnergy();
        for(int i=0; i<nParticles; i++) {
            partP += particles[i].XMomentum();
            partKE += particles[i].kineticEnergy();
        }
        // This is RMS speed from 2*KE/(m*N). The mean free path average also divides by N; both
        // assume nParticles is at least 1.
        double rmsVel = Math.sqrt(2.0*partKE/(particleMass*nParticles));
        // measure mean free path
        double mfp=0;
        for(int i=0; i<nParticles; i++) {
            mfp += particles[i].meanFreePath();
        }
        mfp /= nParticles;
        
        // Text: compile into neat columns
        g.setColor(Color.black);
        // The text starts one line below whichever widget, results or checkbox, reaches lower.
        int Aty1=ft+Math.max(txt.getLocation().y+txt.getSize().height,
                                  showParticles.getLocation().y+showParticles.getSize().height);
        int tx1=ft, ty1=Aty1, tx2=w/2, ty2=Aty1, gap=ft/3;
        // Log the displacement every 100 time units
        if(totalElapsedTime>=100.0*(HundredsCount+1)) {
            // Counts each 100-unit mark once, even when a frame crosses it late.
            HundredsCount++; 
            txt.append("\nAt t="+(100.0*HundredsCount)+
               ", displacement was "+df3.format(plate.plateDisplacement));
            // A repeatable run ends here: step to the next set (or particle count) and restart,
            // keeping the Results lines. update counts this frame after drawScene returns, so
            // frame is set to land on 0.
            if(cpanel.getVal(HPanel.iniCh)>0) {
                cpanel.advanceIC(); frame=-1;
            }
        }
        g.drawString("Net displacement = "+df3.format(plate.plateDisplacement),tx1,ty1+=ft); 
        g.drawString("Elapsed time = "+df3.format(totalElapsedTime),tx1,ty1+=ft); ty1+=gap;
        g.drawString("Particle momentum = "+df12.format(partP),tx1,ty1+=ft); 
        g.drawString("Plate momentum = "+df12.format(plateP),tx1,ty1+=ft); 
        g.drawString("Total momentum = "+df12.format(partP+plateP),tx1,ty1+=ft); 
        g.drawString("Plate's mass = "+df12.format(plate.plateMass),tx1,ty1+=ft);
        g.drawString("Pressure on walls = "+df12.format(pressure),tx1,ty1+=ft);
        g.drawString("KE of plate = "+df12.format(plateKE),tx2,ty2+=ft); ty2+=gap;
        g.drawString("KE of particles = "+df12.format(partKE),tx2,ty2+=ft); 
        g.drawString("RMS particle velocity = "+df12.format(rmsVel),tx2,ty2+=ft); 
        g.drawString("Particle mean free path = "+df12.format(mfp),tx2,ty2+=ft); ty2+=gap;
        g.drawString("Black thermal energy = "+df12.format(bTh),tx2,ty2+=ft); 
        g.drawString("Black thermal velocity = "+df12.format(plate.thermalVelocity(0)),tx2,ty2+=ft); 
        g.drawString("White thermal energy = "+df12.format(wTh),tx2,ty2+=ft); 
        g.drawString("White thermal velocity = "+df12.format(plate.thermalVelocity(1)),tx2,ty2+=ft); 
        g.drawString("Total energy = "+df12.format(plateKE+partKE+bTh+wTh),tx2,ty2+=ft); 
        
        // Origin of scene (the box's lower left corner): box horizontally centred, below the text
        int cx=(w-ipix)/2, cy=Math.max(ty1,ty2)+2*ft+ipix;
        
        // cx, cy is the box's lower left corner, with the box ipix pixels square above it.
        if(!trial) {
            // Draw the box, then the walls
            g.setColor(boxColor);
            g.fillRect(cx,cy-ipix,ipix,ipix);
            for(int i=0; i<nWalls; i++) {
                walls[i].draw(g,palette[i],cx,cy,pix);
            }
        
            // Particles
            if(showParticles.getState()) {
                // Tiny radii still draw as at least a 1-pixel disc.
                int prad = (int)(pix*particleRadius);
                if(prad<1){prad=1;}
                for(int i=0; i<nParticles; i++) {
                    // pix is half the applet width: at 700 px one unit is 350 px, so x=0.5 lands
                    // 175 px right of cx.
                    int ix=cx+(int)(particles[i].x*pix);
                    // Screen y grows downward, so height is subtracted from cy.
                    int iy=cy-(int)(particles[i].y*pix);
                    // Paint particle: make fast ones stand out
                    if(particles[i].speed()>rmsVel) {g.setColor(Color.red);}
                    else                            {g.setColor(Color.blue);}
                    g.drawLine(ix,iy,ix,iy); g.fillOval(ix-prad,iy-prad,2*prad,2*prad);
                }
            }
        }
        
        // Plate histograms
        int nbins = 20;
        int hY0 = cy+2*ft, whichHist; double max,bsum,wsum;
        // The histograms take the height left down to two lines above the bottom.
        int hH0 = h-2*ft-hY0;
        // In a trial pass, drawing and evolution are skipped; the result only says whether at
        // least 30 px remain for histograms and the widgets fit the width.
        if(trial) {
            return  hH0>30 && cpanel.getSize().width<=w && txt.getSize().width<=w;
        }
        // (set up correct net momentum diff for plot)
        for(int i=0; i<nbins; i++) {
            // The momentum difference is split into two non-negative halves so it plots like the
            // other black/white histogram pairs.
            double diff = plate.momentumHist[0][i]-plate.momentumHist[1][i];
            if(diff>0) {
                plate.diffHist[0][i]=diff; plate.diffHist[1][i]=0;
            }else {
                plate.diffHist[0][i]=0; plate.diffHist[1][i]=-diff;
            }
        }
        // Each histogram has 2*nbins bars, black and white interleaved. At w=700: 700/3/40 gives
        // hxNb 5, hW 200 and gaps hX0 of (700-600)/4 = 25.
        int nHistograms = 3, hY=hY0+hH0, hxNb = w/nHistograms/(2*nbins), hW=hxNb*(2*nbins);
        int hX0 = (w-nHistograms*hW)/(1+nHistograms), border=4;
        double histograms[][][] = {plate.collisionsHist,plate.momentumHist,plate.diffHist};
        String histname[] = {"Collisions","Linear momentum","Momentum difference"};
        for(int ii=0; ii<nHistograms; ii++) 
        {
            int hX = hX0+ii*(hW+hX0);
            g.setColor(Color.gray);
            g.fillRect(hX-border,hY-hH0-border,hW+2*border,hH0+2*border);
            double[][] hist = histograms[ii];
            max=0; bsum=0; wsum=0;
            for(whichHist=0; whichHist<2; whichHist++) {
                for(int i=0; i<nbins; i++) {
                    // max uses magnitudes, so negative bins scale too.
                    max = Math.max(max,Math.abs(hist[whichHist][i]));
                    if(whichHist==0) {bsum+=hist[whichHist][i];}
                    else             {wsum+=hist[whichHist][i];}
                }
            }
            // An all-zero histogram draws only its gray box, with no bars or labels.
            if(max!=0.0) {
                for(whichHist=0; whichHist<2; whichHist++) {
                    g.setColor(whichHist==0 ? Color.black : Color.white);
                    for(int i=0; i<nbins; i++) {
                        // The sign is flipped because screen y grows downward: positive values
                        // rise above the baseline and negative ones hang below.
                        int hh = -(int)(hH0*hist[whichHist][i]/max);
                        if(hh>0) {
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
        // Each frame advances the simulation by at least 0.01 time units, in possibly several full
        // timeSteps.
        while(sumTime<0.01) {
            // Each timeStep is covered event by event. tec is the time until the next collision
            // found by the bin.
            for(elapsedTime=0;;) {
                tec = bin.tec(timeStep);
                double tremainder = timeStep-elapsedTime;
                // If the next event falls beyond the remaining step, motion is evolved only up to
                // the step's end and the pending event is cleared, so it is recomputed next time.
                if(tec>tremainder) {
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
                    int cc = bin.getCollisionCode();
                    ec1.collide(ec2,cc);
                    // A non-negative code changes particle speeds, so the maximum speed and the
                    // time step are refreshed; for other codes only the pending event is cleared.
                    if(cc>=0) {
                        // timeStep is refreshed at once, so the rest of this step uses the new
                        // maximum speed.
                        maxV = bin.getMaxV();
                        timeStep = spaceStep/maxV;
                    }else {
                        bin.resetEC();
                    }
                }
            }
        }
        totalElapsedTime += sumTime;
        // Pressure: momentum given to the bottom and top walls, per length and time, averaged
        pressure = (walls[0].getAveragePressure(sumTime)+walls[1].getAveragePressure(sumTime))/2;
        // Reached only by non-trial passes, after the evolution.
        return true;
    }
    
    /**
     * This is synchronized with update so that the flux cannot change in the middle of an
     * evolution step.
     */
    public synchronized void setThermalFlux(double thermalFlux) {
        plate.setThermalFlux(thermalFlux);
    }
    
    String statusString = "";
    /**
     * The text is kept so maybeShowStatus can also paint it onto the applet.
     */
    public void showStatus(String s)
    {
        super.showStatus(s); statusString=s;
    }
    // Draw the status message onto the applet itself
    void maybeShowStatus(Graphics g)
    {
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
        // The reset is carried out by the next update, which calls setup(false).
        frame=0; txt.setText(initText);
        // Shows the redraw hint again after a reset.
        mouseEntered(null);
    }

    public void mouseReleased(MouseEvent e) 
    { }

    public void mouseClicked(MouseEvent e) 
    { }
}
