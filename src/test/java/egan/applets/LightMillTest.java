/*
 * Tests the LightMill applet through Host. They drive it one frame at a time with frame() and
 * check both the simulation and the control panel. Each test starts from a fresh applet that
 * open() has already advanced one frame, so setup has run before any check. energy() and
 * angularMomentum() add up the rotor's share and every particle's share, so a test can compare
 * totals before and after many frames. Panel tests pick list entries by index and read back panel
 * values, or rotor fields after the next frame.
 */
package egan.applets;

import static org.junit.jupiter.api.Assertions.*;

import egan.physics.Particle2D;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LightMillTest
{
    LightMill a;

    @BeforeEach
    void open()
    {
        a = Host.open(new LightMill());
        frame();
    }

    // One frame as a repaint gives it; update skips frames closer than tStep ms
    void frame()
    {
        // Zeroing paintTime makes this update due, so it is not skipped however little real time
        // has passed since the last one.
        a.paintTime = 0;
        a.update(Host.screen());
    }

    double energy()
    {
        // Both faces' thermal energy is counted alongside motion, so energy moved between heat and
        // rotation does not look like a loss.
        double e = a.rotor.kineticEnergy()+a.rotor.blackThermalEnergy()+a.rotor.whiteThermalEnergy();
        for(Particle2D p : a.particles) e += p.kineticEnergy();
        return e;
    }

    double angularMomentum()
    {
        double l = a.rotor.angularMomentum();
        for(Particle2D p : a.particles) l += p.angularMomentum();
        return l;
    }

    @Test
    void runTurnsRotorAndKeepsEnergyAndAngularMomentum()
    {
        double e0 = energy(), l0 = angularMomentum();
        // 300 frames must add up to at least 3 seconds of simulated time.
        for(int i=0; i<300; i++) frame();
        assertTrue(a.totalElapsedTime>=3.0);
        assertTrue(Math.abs(a.rotor.rotorPhase)>0.01);
        // The energy tolerance is relative to the starting total, while angular momentum, which
        // may start near zero, gets an absolute tolerance.
        assertEquals(e0,energy(),1e-9*e0);
        assertEquals(l0,angularMomentum(),1e-9);
    }

    @Test
    void panelSettingRestartsRunWithNewValue()
    {
        // Index 4 in the particle-count list gives 100 particles, and the pick puts the frame
        // count back to 0, restarting the run.
        Host.pick(a.cpanel.clist[CPanel.partNumCh],4);
        assertEquals(0,a.frame);
        frame();
        assertEquals(100,a.particles.length);
        // Index 6 in the outer-radius list gives 0.45 on the rotor.
        Host.pick(a.cpanel.clist[CPanel.rotorMaxRadCh],6);
        frame();
        assertEquals(0.45,a.rotor.maxRad,1e-12);
    }

    @Test
    void fluxChangeIsAppliedLive()
    {
        for(int i=0; i<5; i++) frame();
        Particle2D[] before = a.particles;
        // Flux index 0 reaches the rotor at once as 10.0. The frame count stays at 6 (one from
        // open plus five), and the unchanged particle array shows there was no restart.
        Host.pick(a.cpanel.clist[CPanel.fluxCh],0);
        assertEquals(10.0,a.rotor.thermalFlux);
        assertEquals(6,a.frame);
        frame();
        assertSame(before,a.particles);
    }

    @Test
    void panelGuardsKeepSettingsConsistent()
    {
        CPanel c = a.cpanel;
        // Holes times hole size stays below the rotor's span, 30-10: 4 holes of 5 become 3
        Host.pick(c.clist[CPanel.rotorHoleSizeCh],5);
        Host.pick(c.clist[CPanel.rotorHolesCh],4);
        assertEquals(3,c.getVal(CPanel.rotorHolesCh));
        // Particles cover at most a tenth: radius 10^-1 allows 10
        Host.pick(c.clist[CPanel.partRadCh],0);
        assertEquals(10,c.getVal(CPanel.partNumCh));
        // The inner radius stays below the outer one, whichever is moved
        Host.pick(c.clist[CPanel.rotorMinRadCh],8);
        assertEquals(25,c.getVal(CPanel.rotorMinRadCh));
        // Moving the outer radius to its first entry drags the inner one down to 10, and the
        // narrower span leaves no room for holes, so the count drops to 0.
        Host.pick(c.clist[CPanel.rotorMaxRadCh],0);
        assertEquals(10,c.getVal(CPanel.rotorMinRadCh));
        assertEquals(0,c.getVal(CPanel.rotorHolesCh));
        frame();
        // Panel values arrive as hundredths: 10 and 15 become 0.1 and 0.15 on the rotor after the
        // next frame.
        assertEquals(0.1,a.rotor.minRad,1e-12);
        assertEquals(0.15,a.rotor.maxRad,1e-12);
    }

    @Test
    void mousePressRestartsRun()
    {
        for(int i=0; i<20; i++) frame();
        double t = a.totalElapsedTime;
        // The press handler is called with no event.
        a.mousePressed(null);
        assertEquals("Click to redraw",a.statusString);
        frame();
        // An elapsed time far below the earlier total shows that the run started over rather than
        // continued.
        assertTrue(a.totalElapsedTime<t/10);
    }

    @Test
    void appletTooShortForLayoutKeepsSmallestFontAndRuns()
    {
        // Reopened at 300, too small for the layout: the font size bottoms out at 1 and the
        // simulation still advances.
        a = Host.open(new LightMill(),300);
        assertEquals(1,a.fontsize);
        frame();
        assertTrue(a.totalElapsedTime>0);
    }

    @Test
    void eachStartLeavesOneMouseListener()
    {
        // run() is what each start() runs on its new thread
        a.run(); a.run();
        // Running twice must not register the mouse listener twice.
        assertEquals(1,a.getMouseListeners().length);
    }

    @Test
    void repeatableSetGivesSameStartingParticles()
    {
        // setup(false) twice must give every particle the same position and velocity.
        a.setup(false);
        Particle2D[] first = a.particles;
        a.setup(false);
        for(int i=0; i<first.length; i++) {
            Particle2D p = first[i], q = a.particles[i];
            assertArrayEquals(new double[] {p.x,p.y,p.vx,p.vy},new double[] {q.x,q.y,q.vx,q.vy});
        }
    }
}
