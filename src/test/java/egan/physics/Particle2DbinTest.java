/*
 * Tests Particle2Dbin's earliest-event search tec over particle pairs and walls, and how
 * binParticles sorts particles into grid cells. bin() builds a bin over the square from -1 to 1,
 * sets up the grid with 3 (so nx is 3) and bins the particles, so tec can be called at once. The
 * tests show that after a search the pair just found is skipped until resetEC is called.
 */
package egan.physics;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class Particle2DbinTest
{
    /**
     * Mass 1 and radius 0.05, so two particles touch at a distance of 0.1.
     */
    static Particle2D p(int i, double x, double y, double vx, double vy)
    {
        return new Particle2D(i,1,0.05,x,y,vx,vy,false,false);
    }

    static Particle2Dbin bin(Particle2D[] ps, Particle2Dwall... walls)
    {
        Particle2Dbin bin = new Particle2Dbin(ps,ps.length,walls,walls.length,0.05,1,-1,1,-1,1);
        bin.setupGrid(3);
        bin.binParticles();
        return bin;
    }

    @Test
    void tecFindsEarliestEventAmongParticlesAndWalls()
    {
        Particle2Dwall wall = new Particle2DcircularWall(0,0,-1,0);
        // a and b close head-on at combined speed 2 over a gap of 0.9, meeting at 0.45. c reaches
        // the wall at y 0.95 after 0.15, so the wall wins.
        Particle2D a = p(0,-0.5,0,1,0), b = p(1,0.5,0,-1,0), c = p(2,0,0.8,0,1);
        Particle2Dbin bin = bin(new Particle2D[] {a,b,c},wall);
        assertEquals(0.15,bin.tec(10),1e-12);
        assertSame(wall,bin.getEC1());
        assertSame(c,bin.getEC2());
        // Reversing c at speed 2 removes its wall event, leaving the pair at 0.45 with collision
        // code 0.
        c.changeVelocity(0,-2);
        bin.resetEC();
        assertEquals(0.45,bin.tec(10),1e-12);
        assertEquals(0,bin.getCollisionCode());
    }

    @Test
    void tecSkipsPairThatJustCollided()
    {
        // Touching and closing: a collision now, then skipped on the next search
        Particle2D a = p(0,0,0,1,0), b = p(1,0.09,0,0,0), c = p(2,0.5,0.5,0,0);
        // b is listed before a, so their shared cell first meets the pair as (b,a).
        Particle2Dbin bin = bin(new Particle2D[] {b,a,c});
        assertEquals(0.0,bin.tec(1));
        // With that pair skipped and c at rest, the search reports 2.0 instead of an event.
        assertEquals(2.0,bin.tec(1));
        bin.resetEC();
        assertEquals(0.0,bin.tec(1));
        // Found in one cell as (b,a); moved into two cells, the search meets it as (a,b)
        a.x -= 0.05; b.x -= 0.05;
        bin.binParticles();
        // The skip still holds when the pair is met in the reverse order.
        assertEquals(2.0,bin.tec(1));
    }

    @Test
    void binParticlesGrowsFullCell()
    {
        Particle2D[] ps = new Particle2D[12];
        // Twelve particles 0.05 apart along y -0.9 all land in the corner cell.
        for(int i=0; i<12; i++) ps[i] = p(i,-0.9+0.05*i,-0.9,0,0);
        Particle2Dbin bin = bin(ps);
        assertEquals(3,bin.nx);
        assertEquals(12,bin.gridCount[0][0]);
        // The cell's array has grown to 20 slots and keeps insertion order, so the twelfth
        // particle is at index 11.
        assertEquals(20,bin.grid[0][0].length);
        assertSame(ps[11],bin.grid[0][0][11]);
    }
}
