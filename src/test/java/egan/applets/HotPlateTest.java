/*
 * JUnit tests that drive a HotPlate applet through Host without starting its animation thread,
 * calling update directly to step frames. Each test begins from an applet whose first frame has
 * already built the particles and plate. Tests change settings by picking panel choices, then
 * check whether the run restarted, the rebuilt state, and that energy and horizontal momentum stay
 * conserved while the plate moves.
 */
package egan.applets;

import static org.junit.jupiter.api.Assertions.*;

import egan.physics.Particle2D;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HotPlateTest
{
    boolean stopped;
    HotPlate a;

    @BeforeEach
    void open()
    {
        a = Host.open(new HotPlate() {
            // Records the call so the last test can see that running out of repeatable sets stops
            // the applet.
            public void stop() { stopped = true; super.stop(); }
        });
        frame();
    }

    // One frame as a repaint gives it; update skips frames closer than tStep ms
    void frame()
    {
        // Zeroing paintTime makes the current time more than tStep past it, so update never skips.
        a.paintTime = 0;
        a.update(Host.screen());
    }

    double energy()
    {
        // The same total drawScene shows as Total energy: plate kinetic energy plus black and
        // white thermal energy plus particle kinetic energy.
        double e = a.plate.kineticEnergy()+a.plate.blackThermalEnergy()+a.plate.whiteThermalEnergy();
        for(Particle2D p : a.particles) e += p.kineticEnergy();
        return e;
    }

    double momentum()
    {
        double px = a.plate.linearMomentum()*a.plate.nx;
        for(Particle2D p : a.particles) px += p.XMomentum();
        return px;
    }

    @Test
    void runMovesPlateAndKeepsMomentumAndEnergy()
    {
        double e0 = energy(), p0 = momentum();
        // Each frame evolves at least 0.01 time units, so 300 frames give at least 3.0.
        for(int i=0; i<300; i++) frame();
        assertTrue(a.totalElapsedTime>=3.0);
        assertTrue(Math.abs(a.plate.plateDisplacement)>0.01);
        assertTrue(a.pressure>0);
        assertEquals(e0,energy(),1e-9*e0);
        assertEquals(p0,momentum(),1e-9);
    }

    @Test
    void panelSettingRestartsRunAndFluxIsLive()
    {
        Host.pick(a.cpanel.clist[HPanel.plateWidthCh],9);
        assertEquals(0,a.frame);
        frame();
        assertEquals(0.5,a.plate.plateSpan,1e-12);
        Particle2D[] before = a.particles;
        Host.pick(a.cpanel.clist[HPanel.fluxCh],0);
        // A flux pick only sets the plate's flux: frame stays 1 and the next frame keeps the same
        // particles array.
        assertEquals(10.0,a.plate.thermalFlux);
        assertEquals(1,a.frame);
        frame();
        assertSame(before,a.particles);
    }

    @Test
    void panelGuardsKeepSettingsConsistent()
    {
        HPanel c = a.cpanel;
        // Holes times hole size stays below the plate width, 30: 3 holes of 10 become 2
        Host.pick(c.clist[HPanel.plateHoleSizeCh],10);
        Host.pick(c.clist[HPanel.plateHolesCh],3);
        assertEquals(2,c.getVal(HPanel.plateHolesCh));
        // Particles cover at most a tenth: radius 10^-1 allows 10
        Host.pick(c.clist[HPanel.partRadCh],0);
        assertEquals(10,c.getVal(HPanel.partNumCh));
        frame();
        assertEquals(10,a.particles.length);
        assertEquals(3,a.plate.plateSegCount);
    }

    @Test
    void mousePressRestartsRun()
    {
        for(int i=0; i<20; i++) frame();
        double t = a.totalElapsedTime;
        a.mousePressed(null);
        // frame is 0 after the press, so this update reruns setup, which zeroes the elapsed time
        // before one short step.
        frame();
        assertTrue(a.totalElapsedTime<t/10);
    }

    @Test
    void appletTooShortForLayoutKeepsSmallestFontAndRuns()
    {
        // At height 300 no font size fits, so init stops at size 1 and the applet still runs.
        a = Host.open(new HotPlate(),300);
        assertEquals(1,a.fontsize);
        frame();
        assertTrue(a.totalElapsedTime>0);
    }

    @Test
    void eachStartLeavesOneMouseListener()
    {
        // run() is what each start() runs on its new thread
        a.run(); a.run();
        // animThread is null here, so each run exits its loop at once after swapping the listener.
        assertEquals(1,a.getMouseListeners().length);
    }

    @Test
    void repeatableRunsSweepSetsThenCountsAndStop()
    {
        // With HundredsCount 0, this makes drawScene log t=100 and, since the set is positive,
        // advance the set and reset frame.
        a.totalElapsedTime = 100;
        frame();
        assertEquals(2,a.cpanel.getVal(HPanel.iniCh));
        assertEquals(0,a.frame);
        frame();
        assertTrue(a.totalElapsedTime<1);
        assertTrue(a.txt.getText().contains("\nAt t=100.0, displacement was "));
        // The panel knows the set moved on: picking the previous one restarts and clears Results
        Host.pick(a.cpanel.clist[HPanel.iniCh],1);
        assertEquals(0,a.frame);
        assertEquals(HotPlate.initText,a.txt.getText());
        // After the last set, the next particle count; after the last count, the applet stops
        a.cpanel.clist[HPanel.iniCh].select(10);
        a.cpanel.advanceIC();
        assertEquals(1,a.cpanel.getVal(HPanel.iniCh));
        assertEquals(250,a.cpanel.getVal(HPanel.partNumCh));
        assertFalse(stopped);
        a.cpanel.clist[HPanel.iniCh].select(10);
        a.cpanel.clist[HPanel.partNumCh].select(a.cpanel.cvals[HPanel.partNumCh].length-1);
        a.cpanel.advanceIC();
        assertTrue(stopped);
    }
}
