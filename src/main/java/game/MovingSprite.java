/*
 * Decodes a movement pattern from the level flags into per-step velocities and position bounds for
 * the Bird and Diver enemies. The constructor only sets the fields. In each step, the subclasses'
 * update adds velX and velY to the position and reverses a velocity when the position reaches or
 * passes a bound. With bit 14 set, no pattern is decoded and every field keeps its zero default.
 */
package game;

/** Moving environmental enemy base (e.g., Bird). */
abstract class MovingSprite extends Actor {
    /**
     * Per-step deltas added to x and y by the subclasses; a straight move at speed s uses 126*s.
     */
    int velX;
    int velY;
    /**
     * Compared with <= and >=; an axis that does not move gets Integer.MIN_VALUE and MAX_VALUE so
     * it never flips.
     */
    int minX;
    int maxX;
    int minY;
    int maxY;
    /**
     * Set only by the arc patterns; when a side bound is hit, the subclasses flip both velocities
     * and skip the vertical check.
     */
    boolean bounces;

    MovingSprite(int tileX, int tileY, long flags) {
        super(tileX, tileY);
        if ((flags & 0x4000L) == 0L){
            //Speed (bits 24..27); default 5
            int speed;
            // Bit 24 gives speed 1 up to bit 27 giving 4; the lowest set bit wins, and none gives
            // 5.
            if ((flags & 0x1000000L) != 0L){ speed = 1; }
            else if ((flags & 0x2000000L) != 0L){ speed = 2; }
            else if ((flags & 0x4000000L) != 0L){ speed = 3; }
            else if ((flags & 0x8000000L) != 0L){ speed = 4; }
            else { speed = 5; }
            //Range (bits 16..22); default 1
            int range;
            // Bit 16 gives range 8 down to bit 22 giving 2, and none gives 1; each range step is
            // 1020 units.
            if ((flags & 0x10000L) != 0L){ range = 8; }
            else if ((flags & 0x20000L) != 0L){ range = 7; }
            else if ((flags & 0x40000L) != 0L){ range = 6; }
            else if ((flags & 0x80000L) != 0L){ range = 5; }
            else if ((flags & 0x100000L) != 0L){ range = 4; }
            else if ((flags & 0x200000L) != 0L){ range = 3; }
            else if ((flags & 0x400000L) != 0L){ range = 2; }
            else { range = 1; }

            // Bit 0: UP, bit 1: DOWN, bit 2: LEFT, bit 3: RIGHT
            // Bit 4: SLIDE_LEFT, bit 5: SLIDE_RIGHT, bit 6: SLIDE_UP, bit 7: SLIDE_DOWN
            // Bit 8: SLIDE_NW, bit 9: SLIDE_NE, bit 10: SLIDE_SW, bit 11: SLIDE_SE
            // Bit 12: ARC_NW, bit 13: ARC_NE
            if ((flags & 1L) != 0L){ //UP
                // Direction bits are tested from bit 0 upward and only the first set one is used.
                // One-way patterns span from the start point to range rows away, so the sprite
                // turns back at each end.
                minX = Integer.MIN_VALUE;
                maxX = Integer.MAX_VALUE;
                minY = y - 1020 * range;
                maxY = y;
                velX = 0;
                velY = -speed * 126;
            }else if ((flags & 2L) != 0L){ //DOWN
                minX = Integer.MIN_VALUE;
                maxX = Integer.MAX_VALUE;
                minY = y;
                maxY = y + 1020 * range;
                velX = 0;
                velY = speed * 126;
            }else if ((flags & 4L) != 0L){ //LEFT
                minX = x - 1020 * range;
                maxX = x;
                minY = Integer.MIN_VALUE;
                maxY = Integer.MAX_VALUE;
                velX = -speed * 126;
                velY = 0;
            }else if ((flags & 8L) != 0L){ //RIGHT
                minX = x;
                maxX = x + 1020 * range;
                minY = Integer.MIN_VALUE;
                maxY = Integer.MAX_VALUE;
                velX = speed * 126;
                velY = 0;
            }else if ((flags & 0x10L) != 0L){ //SLIDE LEFT
                // Slide patterns span range on both sides of the start point, so the sprite swings
                // through it; the sign of the velocity only picks which end it heads to first.
                minX = x - 1020 * range;
                maxX = x + 1020 * range;
                minY = Integer.MIN_VALUE;
                maxY = Integer.MAX_VALUE;
                velX = -speed * 126;
                velY = 0;
            }else if ((flags & 0x20L) != 0L){ //SLIDE RIGHT
                minX = x - 1020 * range;
                maxX = x + 1020 * range;
                minY = Integer.MIN_VALUE;
                maxY = Integer.MAX_VALUE;
                velX = speed * 126;
                velY = 0;
            }else if ((flags & 0x40L) != 0L){ //SLIDE UP
                minX = Integer.MIN_VALUE;
                maxX = Integer.MAX_VALUE;
                minY = y - 1020 * range;
                maxY = y + 1020 * range;
                velX = 0;
                velY = -speed * 126;
            }else if ((flags & 0x80L) != 0L){ //SLIDE DOWN
                minX = Integer.MIN_VALUE;
                maxX = Integer.MAX_VALUE;
                minY = y - 1020 * range;
                maxY = y + 1020 * range;
                velX = 0;
                velY = speed * 126;
            }else if ((flags & 0x100L) != 0L){ //SLIDE NW
                minX = x - 1020 * range;
                maxX = x;
                minY = y - 1020 * range;
                maxY = y;
                // Each diagonal component is speed*126*141/100; speed 5 gives 88830/100 = 888.
                velX = -speed * 126 * 141/100;
                velY = -speed * 126 * 141/100;
            }else if ((flags & 0x200L) != 0L){ //SLIDE NE
                minX = x;
                maxX = x + 1020 * range;
                minY = y - 1020 * range;
                maxY = y;
                velX = speed * 126 * 141/100;
                velY = -speed * 126 * 141/100;
            }else if ((flags & 0x400L) != 0L){ //SLIDE SW
                minX = x - 1020 * range;
                maxX = x;
                minY = y;
                maxY = y + 1020 * range;
                velX = -speed * 126 * 141/100;
                velY = speed * 126 * 141/100;
            }else if ((flags & 0x800L) != 0L){ //SLIDE SE
                minX = x;
                maxX = x + 1020 * range;
                minY = y;
                maxY = y + 1020 * range;
                velX = speed * 126 * 141/100;
                velY = speed * 126 * 141/100;
            }else if ((flags & 0x1000L) != 0L){ //ARC NW
                minX = x - 1020 * range;
                maxX = x + 1020 * range;
                // Arcs keep y within two rows above the start and x within range on either side; y
                // flips at its own bounds, while a side hit flips both axes.
                minY = y - 2040;
                maxY = y;
                velX = -speed * 126 * 141/100;
                velY = -speed * 126 * 141/100;
                bounces = true;
            }else if ((flags & 0x2000L) != 0L){ //ARC NE
                minX = x - 1020 * range;
                maxX = x + 1020 * range;
                minY = y - 2040;
                maxY = y;
                velX = speed * 126 * 141/100;
                velY = -speed * 126 * 141/100;
                bounces = true;
            }
        }
    }

    abstract void draw();
}
