/*
 * Simulates and draws a fixed-size pool of particles stored in parallel arrays indexed by slot.
 * emit claims slots whose life is zero or below and randomises position, velocity, lifetime and
 * frame around given bases. update, once per frame, moves live particles by the elapsed time using
 * a motion rule chosen by kind, and clears active once none remain. render draws each live
 * particle centred on its pixel position, picking the image by style. A slot is live only while
 * its life is above zero, so counting life down is what frees it for reuse.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Particle pool held in parallel arrays: position (16.16 fixed point),
 * velocity, frame index, remaining lifetime and a per-particle variant.
 */

public final class ParticleSystem
{

    /**
     * Chooses the drawing rule in render and is fixed at construction.
     */
    private int style;
    /**
     * Chooses the motion rule in update and how emit fills variant. Kinds 0, 4, 5, 11, 12 and 13
     * move particles; any other kind leaves them still.
     */
    private int kind;
    private int count;
    /**
     * 16.16 fixed point: shifting right by 16 gives the pixel, so 65536 is one pixel.
     */
    private int[] xs;
    private int[] ys;
    /**
     * Same fixed-point units; each update adds velocity * dt / 80 to the position.
     */
    private int[] vx;
    private int[] vy;
    /**
     * Image index for style 11; kinds 4, 5, 12 and 13 also add frame * dt to vy each tick.
     */
    private int[] frame;
     /**
      * In the same units as the time delta; a slot is live only while this is above zero.
      */
     private int[] life;
     /**
      * Holds the emit state for kind 4, 0 to 4 for kind 13, and otherwise frame * 8 plus 0 to 3.
      * Style 15 uses it as a base image index.
      */
     private int[] variant;
    /**
     * Never assigned in this class; render expects callers to fill it first.
     */
    public Image[] frames;
     public static Random random = new Random();
    /**
     * While this is false, both update and render return at once.
     */
    public boolean active = false;

    /**
     * Has 256 entries, so the & 0xFF mask on every index keeps lookups in range. Values run from
     * -256 to 255 and give a periodic wobble used for sway and flicker.
     */
    public static int[] sinTable = {
        0, 6, 12, 18, 25, 31, 37, 43, 49, 56, 62, 68, 74, 80, 86, 92, 97,
        103, 109, 115, 120, 126, 131, 136, 142, 147, 152, 157, 162, 167,
        171, 176, 181, 185, 189, 193, 197, 201, 205, 209, 212, 216, 219,
        222, 225, 228, 231, 234, 236, 238, 241, 243, 244, 246, 248, 249,
        251, 252, 253, 254, 254, 255, 255, 255, 255, 255, 255, 255, 254,
        254, 253, 252, 251, 249, 248, 246, 244, 243, 241, 238, 236, 234,
        231, 228, 225, 222, 219, 216, 212, 209, 205, 201, 197, 193, 189,
        185, 181, 176, 171, 167, 162, 157, 152, 147, 142, 136, 131, 126,
        120, 115, 109, 103, 97, 92, 86, 80, 74, 68, 62, 56, 49, 43, 37,
        31, 25, 18, 12, 6, -1, -7, -13, -19, -26, -32, -38, -44, -50, -57,
        -63, -69, -75, -81, -87, -93, -98, -104, -110, -116, -121, -127,
        -132, -137, -143, -148, -153, -158, -163, -168, -172, -177, -182,
        -186, -190, -194, -198, -202, -206, -210, -213, -217, -220, -223,
        -226, -229, -232, -235, -237, -239, -242, -244, -245, -247, -249,
        -250, -252, -253, -254, -255, -255, -256, -256, -256, -256, -256,
        -256, -256, -255, -255, -254, -253, -252, -250, -249, -247, -245,
        -244, -242, -239, -237, -235, -232, -229, -226, -223, -220, -217,
        -213, -210, -206, -202, -198, -194, -190, -186, -182, -177, -172,
        -168, -163, -158, -153, -148, -143, -137, -132, -127, -121, -116,
        -110, -104, -98, -93, -87, -81, -75, -69, -63, -57, -50, -44, -38,
        -32, -26, -19, -13, -7
    };

    public final void reset()
    {
        // Only lifetimes are cleared; positions and velocities are ignored until emit reuses the
        // slot.
        for ( int i = 0; i < this.count; i++ )
        {
            this.life[i] = 0;
        }

        this.active = false;
    }

    // The third argument is not used.
    public ParticleSystem( int style, int kind, int ignored, int count )
    {
        this.style = style;
        this.kind = kind;
        this.count = count;

        // All arrays share length count and start zeroed, so every slot begins free.
        this.xs = new int[this.count];
        this.ys = new int[this.count];
        this.vx = new int[this.count];
        this.vy = new int[this.count];
        this.frame = new int[this.count];
        this.life = new int[this.count];
        this.variant = new int[this.count];
    }


    public final void emit( int qty,
                            int x, int y,
                            int dx, int dy,
                            int vxBase, int vyBase,
                            int vxRange, int vyRange,
                            int lifeBase, int lifeRange,
                            int frameBase, int frameRange,
                            int state )
    {
        this.active = true;

        // Convert world pixels to 16.16 fixed point.
        int new_x = x << 16;
        int new_y = y << 16;

        // Position spread.
        int x_range = dx * 32;
        int y_range = dy * 32;

        // Base velocity values.
        int base_dx = vxBase * 32;
        int base_dy = vyBase * 32;

        // Velocity range
        int range_dx = vxRange * 32;
        int range_dy = vyRange * 32;

        // OR with 1 makes each divisor at least 1, so a zero range gives a zero offset and no
        // division by zero. Because nextInt can be negative, value % (r | 1) spans about -r to r
        // around the base; lifeRange 500 gives lifeBase - 500 to lifeBase + 500.
        int new_range_dx = x_range | 0x1;
        int new_range_dy = y_range | 0x1;
        int new_range_dvx = range_dx | 0x1;
        int new_range_dvy = range_dy | 0x1;
        int new_life_dy = lifeRange | 0x1;

        // offset persists across the loop, so each search resumes after the last claimed slot.
        int offset = 0;

        for ( int j = 0; j < qty; j++ )
        {
            // Advance through slots until finding an inactive slot.
            while ( offset < this.count && this.life[offset] > 0 )
            {
                offset++;
            }

            // When the pool is full, the rest of qty is dropped, so fewer particles may appear.
            if ( offset >= this.count )
            {
                break;
            }

            int idx = offset++;
            this.xs[idx] = new_x + random.nextInt() % new_range_dx;
            this.ys[idx] = new_y + random.nextInt() % new_range_dy;

            this.vx[idx] = base_dx + random.nextInt() % new_range_dvx;
            this.vy[idx] = base_dy + random.nextInt() % new_range_dvy;
            // A lifetime drawn at zero or below leaves the slot free, and that particle is never
            // drawn.
            this.life[idx] = lifeBase + random.nextInt() % new_life_dy;
            // Masking to 24 bits keeps the draw non-negative, so frame lies in frameBase to
            // frameBase + frameRange - 1.
            this.frame[idx] = frameBase + ( frameRange == 0 ? 0 : ( random.nextInt() & 0xFFFFFF ) % frameRange );


            // Initialize per-type extra fields.
            if ( this.kind == 4 )
            {
                this.variant[idx] = state;
            } else if ( this.kind == 13 )
            {
                this.variant[idx] = ( random.nextInt() & 0xFFFF ) % 5;
            } else
            {
                // For example, frame 1 gives a variant of 8 to 11.
                this.variant[idx] = this.frame[idx] * 2 * 4 + ( random.nextInt() & 0xFFFF ) % 4;
            }
        }
    }


    public final void update( int timeDelta )
    {
        if ( !this.active )
        {
            return;
        }

        // Cleared first, then set again by any live particle, so the system goes inactive once all
        // lifetimes expire; for unlisted kinds it stays false.
        this.active = false;
        int altered_timeDelta;

        switch ( this.kind )
        {
            case 0:
                for ( int j = 0; j < this.count; j++ )
                {
                    if ( this.life[j] <= 0 )
                    {
                        continue;
                    }

                    this.active = true;
                    altered_timeDelta = timeDelta;

                    this.xs[j] += this.vx[j] * altered_timeDelta / 80;
                     this.ys[j] = this.ys[j] + this.vy[j] * altered_timeDelta / 80;
                    this.life[j] -= altered_timeDelta;
                    // Kind 0: vy drops by 200 per time unit, then vx is replaced by a scaled
                    // sinTable sample. The j * 2683 term gives each slot its own phase.
                    this.vy[j] -= 200 * altered_timeDelta;
                    this.vx[j] = sinTable[( int ) ( ( GameScreen.frameTime >> 2 ) + j * 2683 ) & 0xFF] * altered_timeDelta << 3;
                }

                return;

            case 4:
                for ( int k = 0; k < this.count; k++ )
                {
                    if ( this.life[k] <= 0 )
                    {
                        continue;
                    }

                    this.active = true;
                    altered_timeDelta = timeDelta;

                    this.xs[k] += this.vx[k] * altered_timeDelta / 80;
                    this.ys[k] += this.vy[k] * altered_timeDelta / 80;
                    this.life[k] -= altered_timeDelta;
                    this.vy[k] += this.frame[k] * altered_timeDelta;

                    // vx loses dt/1000 of itself and gains sway indexed by variant plus elapsed /
                    // 15; with dt 50, 95% of vx is kept before the sway is added.
                    this.vx[k] = this.vx[k] * ( 1000 - altered_timeDelta ) / 1000 + sinTable[( this.variant[k] + GameScene.elapsed / 15 ) & 0xFF] * altered_timeDelta / 2;
                }

                return;

            case 5:
            case 12:
            case 13:
                for ( int i = 0; i < this.count; i++ )
                {
                    if ( this.life[i] <= 0 )
                    {
                        continue;
                    }

                    this.active = true;
                    altered_timeDelta = timeDelta;

                    this.xs[i] += this.vx[i] * altered_timeDelta / 80;
                    this.ys[i] += this.vy[i] * altered_timeDelta / 80;
                    this.life[i] -= altered_timeDelta;
                    this.vy[i] += this.frame[i] * altered_timeDelta;
                    // Weighted average of vx and vx / 4, so vx eases toward a quarter. For vx 8000
                    // and dt 500: (2000*500 + 8000*500) / 1000 = 5000.
                    this.vx[i] = ( this.vx[i] / 4 * altered_timeDelta + this.vx[i] * 500 ) / ( 500 + altered_timeDelta );
                }

                return;

            case 11:
                for ( int l = 0; l < this.count; l++ )
                {
                    if ( this.life[l] <= 0 )
                    {
                        continue;
                    }

                    this.active = true;
                    altered_timeDelta = timeDelta;

                    this.xs[l] += this.vx[l] * altered_timeDelta / 80;
                    this.ys[l] += this.vy[l] * altered_timeDelta / 80;
                    this.life[l] -= altered_timeDelta;
                    // Kind 11: vx stays fixed while vy is replaced by a per-slot sinTable sample.
                    this.vy[l] = sinTable[( int ) ( ( GameScreen.frameTime >> 2 ) + l * 2683 ) & 0xFF] * altered_timeDelta << 3;
                }

                return;
        }
    }

    // -------------------------------------------------------------------
    //  render  -  draw all live particles for this system.
    //  style 6: frame from lifetime, style 11: stored frame index,
    //  style 15: variant plus lifetime step, style 16: lifetime step;
    //  other styles draw nothing
    // -------------------------------------------------------------------
    public final void render( Graphics graphics )
    {
        if ( !this.active )
        {
            return;
        }
        int i;

        switch ( this.style )
        {

            case 6:
                for ( i = 0; i < this.count; i++ )
                {
                    int remaining;
                    if ( ( remaining = this.life[i] ) > 0 )
                    {

                        // The image steps down every 300 life units; life 1450 draws frames[4].
                        int bubbleIdx = remaining / 300;
                        // Shifting by 16 drops the fraction; anchor 3 is HCENTER | VCENTER, so the
                        // image is centred.
                        int px = this.xs[i] >> 16;
                        int py = this.ys[i] >> 16;
                        graphics.drawImage( this.frames[bubbleIdx], px, py, 3 );
                    }
                }
                break;

            case 11:
                for ( i = 0; i < this.count; i++ )
                {
                    int remaining;
                    if ( ( remaining = this.life[i] ) > 0 )
                    {
                        // Uses the frame drawn at emit time, which update never changes.
                        int bubbleIdx = this.frame[i];
                        int px = this.xs[i] >> 16;
                        int py = this.ys[i] >> 16;
                        graphics.drawImage( this.frames[bubbleIdx], px, py, 3 );
                    }
                }
                return;

            case 15:
                for ( i = 0; i < this.count; i++ )
                {
                    int remaining;
                    if ( ( remaining = this.life[i] ) > 0 )
                    {
                        int px = this.xs[i] >> 16;
                        int py = this.ys[i] >> 16;
                        // Life plus half a sinTable sample, in steps of 200: life 500 with sample
                        // 128 gives 564 / 200 = 2. The sample makes the step flicker as elapsed
                        // advances.
                        int step = ( remaining + sinTable[GameScene.elapsed & 0xFF] / 2 ) / 200;
                        // Clamped so the index stays between variant and variant + 3.
                        if ( step < 0 )
                        {
                            step = 0;
                        } else if ( step >= 4 )
                        {
                            step = 3;
                        }

                        int bubbleIdx = this.variant[i] + step;
                        graphics.drawImage( this.frames[bubbleIdx], px, py, 3 );
                    }
                }

                return;

            case 16:
                for ( i = 0; i < this.count; i++ )
                {
                    int remaining;
                    if ( ( remaining = this.life[i] ) > 0 )
                    {
                        int px = this.xs[i] >> 16;
                        int py = this.ys[i] >> 16;
                        // Same step as style 15 but clamped to 0..4 and used directly, so frames
                        // needs five images.
                        int step = ( remaining + sinTable[GameScene.elapsed & 0xFF] / 2 ) / 200;
                        if ( step < 0 )
                        {
                            step = 0;
                        } else if ( step >= 4 )
                        {
                            step = 4;
                        }

                        graphics.drawImage( this.frames[step], px, py, 3 );
                    }
                }


                return;
        }
    }

}
