package egan.physics;

/**
 * Particles must be rebinned with binParticles() after any move, because tec() reads only grid and
 * gridCount.
 */
public class Particle2Dbin {

    /******************************************************************
     *
     * Finds the next collision among a set of elastic particles and
     * walls. To avoid testing every particle against every other, the
     * space is divided into bins or cells, and collisions are only
     * tested within each cell and between each cell and contiguous
     * ones. The last collision pair found is remembered and skipped
     * on the next search.
     *
     *****************************************************************/

    // Data fields:
    // ------------

    Particle2D[] particles;  // The array of particles to deal with

    int nparticles;          // The number of particles in that array

    Particle2Dwall[] walls;  // The array of walls in the test domain

    int nwalls;              // The number of walls in that array

    /**
     * Each flag covers the cells a wall crosses plus their eight neighbours.
     */
    boolean[][][] wallFlags; // A [nwalls][nx][ny] array indicating which walls lie inside
    //       or near a particular cell; used by tec()

    double maxR;             // The maximum particle radius

    double maxV;             // The maximum x or y particle speed component seen so far.

    public double x1, x2, y1, y2;  // The maximum and minimum x and y coordinates

    public int nx, ny;        // The number of bins in the x and y directions

    public double xg, yg;     // The sizes of a single grid cell in the x and y direction;
    //       these together with the x1, x2, y1, and y2 settings
    //       provide all of the cell information.

    Particle2D[][][] grid;    // An [nx][ny][n] array indicating which particles lie in
    //       this cell. The n first elements of the array
    //       grid[x][y][] are pointers to particles, and the
    //       remainder may be null ponters or old data.

    int[][] gridCount;        // An [nx][ny] array indicating how many particles lie in
    //       each cell and are indexed by grid[][][]

    Particle2Dcollidable lastCollidable; // the last possible collidable found by tec()

    Particle2D lastOther;     // the other particle that may eventually collide with the
    //       last particle found by tec()

    int collisionCode;        // The type of collision identified by tec()


    // Methods:
    // --------

    public Particle2Dbin(Particle2D[] particles, int nparticles, Particle2Dwall[] walls,
                         int nwalls, double maxR, double maxV, double x1, double x2,
                         double y1, double y2) {

        // Purpose: To construct a Particle2Dbin object for binning the given arrays of
        //          particles and walls. The maximum and minimum values for x and y are
        //          given, as are the maximum particle sizes and speeds. All of the
        //          Particle2D objects in the particles array have their "bin" fields
        //          set to point to this Particle2Dbin object.

        this.particles = particles;
        this.nparticles = nparticles;
        this.walls = walls;
        this.nwalls = nwalls;
        this.maxR = maxR;
        this.maxV = maxV;
        this.x1 = x1; this.x2 = x2;
        this.y1 = y1; this.y2 = y2;
        // This lets changeVelocity() on any particle raise maxV here.
        for (int p = 0; p < nparticles; ++p) particles[p].bin = this;

        lastCollidable = null;
        lastOther = null;

    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    public double getMaxV() {

        // Purpose: To report the current maxV parameter stored in the class. It can be
        //          raised by updateMaxV(), but is never lowered.

        return maxV;

    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    public void updateMaxV(double vx, double vy) {

        // Purpose: To raise maxV if a particle update increases a velocity component of
        //          any particle to a magnitude greater than the current maxV value.

        if (vx > maxV) maxV = vx;

        else if (-vx > maxV) maxV = -vx;

        if (vy > maxV) maxV = vy;

        else if (-vy > maxV) maxV = -vy;

    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    public double setupGrid(int minPerCell) {

        // Purpose: To re-grid the space for dynamic search purposes. The grid is refined
        //          until the average number of particles per cell falls below
        //          minPerCell, then coarsened until the cells are wider than a particle
        //          diameter. The method returns half the smaller cell size minus maxR.

        nx = ny = 1;

        // Integer division is used. For example, 100 particles with minPerCell=5 stop at nx=ny=5,
        // since 100/25=4. minPerCell must be positive, or this loop never ends.
        while (nparticles / (nx * ny) >= minPerCell) {

            ++nx; ++ny;

        }

        // This is only the initial capacity of each cell, at least 10. binParticles() grows full
        // cells by 10 as needed.
        int cellSize = nparticles / (nx * ny);

        if (cellSize < 10) {

            cellSize = 10;

        }

        // Now coarsen the grid until the cells are larger than a particle diameter:

        double xl = x2 - x1, yl = y2 - y1;

        xg = xl / nx;
        yg = yl / ny;

        // Cells are kept wider than a particle diameter. The grid never drops below 1 cell in
        // either direction.
        while (xg <= 2.0*maxR || yg <= 2.0*maxR) {

            if (nx == 1 || ny == 1) break;

            --nx; --ny;

            xg = xl / nx;
            yg = yl / ny;

        }

        grid = new Particle2D[nx][ny][];
        gridCount = new int[nx][ny];

        // Now allocate these arrays for the particle indices:

        for (int xi = 0; xi < nx; ++xi) {

            for (int yi = 0; yi < nx; ++yi) {

                grid[xi][yi] = new Particle2D[cellSize];
                gridCount[xi][yi] = 0;

            }

        }

        // Now allocate the wall bins and set them:

        if (nwalls == 0) wallFlags = null;

        else {

            wallFlags = new boolean[nwalls][nx][ny];

            for (int wi = 0; wi < nwalls; ++wi) {

                // The wall reads nx, ny, xg and yg from this object, so they must be final before
                // this call.
                boolean[][] wg = walls[wi].markWallOnGrid(this);

                for (int xi = 0; xi < nx; ++xi) {

                    for (int yi = 0; yi < ny; ++yi) {

                        if (wg[xi][yi]) {

                            // Flag this cell and its neighbours:

                            for (int xj = -1; xj <= 1; ++xj) {

                                int xi2 = xi + xj;

                                if (xi2 >= 0 && xi2 < nx) {

                                    for (int yj = -1; yj <= 1; ++yj) {

                                        int yi2 = yi + yj;

                                        if (yi2 >= 0 && yi2 < ny) {

                                            // Neighbours are flagged because a particle binned in
                                            // an adjacent cell can still reach the wall.
                                            wallFlags[wi][xi2][yi2] = true;

                                        }

                                    }

                                }

                            }

                        }

                    }

                }

            }

        }

        // This is the margin a particle can move before it may leave reach of its neighbouring
        // cells. It is negative when the cells are smaller than allowed for.
        return 0.5 * Math.min(xg, yg) - maxR;

    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    public boolean binParticles() {

        // Purpose: To move the particles into their bins. If this method returns false,
        //          it means that the particle bounds have been exceeded.

        for (int xi = 0; xi < nx; ++xi) {

            for (int yi = 0; yi < nx; ++yi) {

                gridCount[xi][yi] = 0;

            }

        }

        for (int p = 0; p < nparticles; ++p) {

            double x = particles[p].x, y = particles[p].y;

            // Returning early leaves the remaining particles unbinned and the counts partial.
            if (x < x1 || x > x2 || y < y1 || y > y2) return false;

            int xi = (int) Math.floor((x - x1) / xg);
            int yi = (int) Math.floor((y - y1) / yg);

            // A particle at exactly x2 or y2 would map to index nx or ny, so it is clamped into
            // the last cell.
            if (xi >= nx) xi = nx-1;

            else if (xi < 0) xi = 0;

            if (yi >= ny) yi = ny-1;

            else if (yi < 0) yi = 0;

            // Now add this particle to its cell, growing the cell's array if it is full:

            Particle2D[] cell = grid[xi][yi];
            int n = cell.length;

            if (gridCount[xi][yi] == n) {

                // A full cell grows by 10 and keeps the particles already stored in it.
                Particle2D[] newCell = new Particle2D[n+10];

                System.arraycopy(cell, 0, newCell, 0, n);

                cell = newCell;

                grid[xi][yi] = newCell;

            }

            cell[gridCount[xi][yi]++] = particles[p];

        }

        return true;

    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    public double tec(double maxTime) {

        // Purpose: To return the time until the next event comes to pass. If no event
        //          is found within 2*maxTime, 2*maxTime is returned.

        double leastTime = maxTime+maxTime;
        // 2*maxTime acts as "nothing found". Only events strictly earlier than it replace it.
        Particle2Dcollidable lc = null;
        Particle2D lo = null;
        int ci = 0;

        // Every loop stops once a time of 0 is found, because no event can come sooner.
        for (int xi = 0; xi < nx && leastTime > 0.0; ++xi) {

            for (int yi = 0; yi < ny && leastTime > 0.0; ++yi) {

                // Check for particle-particle and particle-wall collisions within this cell:

                Particle2D[] cell = grid[xi][yi];
                int n = gridCount[xi][yi];

                for (int i = 0; i < n-1 && leastTime > 0.0; ++i) {

                    Particle2D p1 = cell[i];

                    for (int j = i+1; j < n && leastTime > 0.0; ++j) {

                        Particle2D p2 = cell[j];

                        // The pair just collided is skipped, because after the bounce it could be
                        // reported again at time 0.
                        if ((p1 == lastCollidable && p2 == lastOther) ||
                              (p1 == lastOther && p2 == lastCollidable)) continue;

                        double ct = p1.collisionTime(p2, leastTime);

                        // A strict comparison keeps the first pair found when two times tie.
                        if (ct < leastTime) {

                            leastTime = ct;
                            lc = p1; lo = p2; ci = 0;

                        }

                    }

                }

                // When nwalls is 0, wallFlags is null but this loop body is never entered.
                for (int wi = 0; (wi < nwalls && leastTime > 0.0); ++wi) {

                    // Check for particle-wall collisions for this wall, if it exists in this cell:

                    if (wallFlags[wi][xi][yi]) {

                        Particle2Dwall w = walls[wi];

                        for (int i = 0; (i < n && leastTime > 0.0); ++i) {

                            Particle2D p = cell[i];

                            if (w == lastCollidable && p == lastOther) continue;

                            double ct = w.collisionTime(p, leastTime);

                            if (ct < leastTime) {

                                leastTime = ct;
                                lc = w; lo = p; ci = w.collisionCode();

                            }

                        }

                    }

                }

                // Only neighbouring cells with a lower linear index are checked, so each
                // pair of cells is visited once:

                int bc = xi * ny + yi;

                for (int xi1 = -1; xi1 <= 1 && leastTime > 0.0; ++xi1) {

                    // Check adjacent cells:

                    int xi2 = xi + xi1;

                    if (xi2 >= 0 && xi2 < nx) {

                        for (int yi1 = -1; yi1 <= 1 && leastTime > 0.0; ++yi1) {

                            int yi2 = yi + yi1;

                            // Only neighbours with a lower linear index are checked, so each pair
                            // of cells is scanned once.
                            if (yi2 >= 0 && yi2 < ny && xi2 * ny + yi2 < bc) {

                                Particle2D[] cell2 = grid[xi2][yi2];
                                int n2 = gridCount[xi2][yi2];

                                for (int i = 0; i < n2 && leastTime > 0.0; ++i) {

                                    Particle2D p1 = cell2[i];

                                    for (int j = 0; j < n && leastTime > 0.0; ++j) {

                                        Particle2D p2 = cell[j];

                                        // The pair just collided is skipped in either order,
                                        // since it may have been found in one cell as (p2, p1).
                                        if ((p1 == lastCollidable && p2 == lastOther) ||
                                              (p1 == lastOther && p2 == lastCollidable)) continue;

                                        double ct = p1.collisionTime(p2, leastTime);

                                        if (ct < leastTime) {

                                            leastTime = ct;
                                            lc = p1; lo = p2; ci = 0;

                                        }

                                    }

                                }

                            }

                        }

                    }

                }

            }

        }

        // Save these for possible future reference:

        lastCollidable = lc; lastOther = lo;
        // These are kept for getEC1(), getEC2() and getCollisionCode(), and for skipping this pair
        // on the next search.
        collisionCode = ci;

        return leastTime;

    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    public Particle2Dcollidable getEC1() {

        // Purpose: Return the last Particle2Dcollidable object determined to be the first
        //          next collision partner with the particle returned by getEC2().

        return lastCollidable;

    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    public Particle2D getEC2() {

        // Purpose: Return the last Particle2D object determined to be the next collision
        //          partner with the particle or wall returned by getEC1().

        return lastOther;

    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    public int getCollisionCode() {

        // Purpose: To return the code numer of the collision partners, as defined by
        //          lastCollidable.collisionCode().

        return collisionCode;

    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    public void resetEC() {

        // Purpose: To reset the last-collidable status, so that at the next test for
        //          collisions all possible collisions will be addressed not just the new
        //          ones.

        lastCollidable = null;
        // This must be called when the last pair may genuinely collide again, for example after a
        // regrid or a state change made outside collisions.
        lastOther = null;

    }

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    public boolean evolve(double dt) {

        // Purpose: To evolve the state of all particles and walls by time dt, and then
        //          to rebin the particles. If this method returns false, it means that
        //          the particle bounds have been exceeded:

        for (int p = 0; p < nparticles; ++p) particles[p].evolve(dt);

        for (int w = 0; w < nwalls; ++w) walls[w].evolve(dt);

        // Particles are rebinned after moving, because tec() relies on cell membership.
        return binParticles();

    }


}
