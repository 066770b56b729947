/*
 * Simulates and draws up to 64 pooled falling drops, and stores per-tile flags decoded from packed
 * codes. startSpawning arms a 30-update timer that raises the number of drops spawned per update
 * call, up to 4. Active drops fill the front of the shared static pool, up to activeCount. A drop
 * falls diagonally as a coloured trail, then plays sprite frames 0 to 2 where it lands before it
 * is recycled.
 */
import javax.microedition.lcdui.Graphics;

public final class ParticleSystem
{
    private static final int bitMasks[] = { 0xFF3FF, 0x1E00000 };

    private static final int light[] = { -8675411, -7819073, -6304032, -7819073 };

    private static final int dark[] = { -9003347, -7488306, -9003347, -9859685 };

    /**
     * Four 2-pixel trail segments give 8, which is also the margin below 160 that a drop may fall
     * past before removal.
     */
    private static final int trailLength = light.length << 1;

    private static ParticleSystem pool[];

    private static int activeCount;

    private static int pendingBursts;

    private static int burstTimer;

    private static boolean spawning;

    private static final boolean tileFlags[][] = new boolean[16][64];

    public static Sprite sprite;

    private int x;

    private int y;

    private int fallTimer;

    private int frameIndex;

    static
    {
        pool = new ParticleSystem[64];
        int i = 64;
        do
        {
            if(--i < 0)
                break;
            pool[i] = new ParticleSystem();
        } while(true);
    }

    public ParticleSystem()
    {
    }

    public static void reset()
    {
        activeCount = 0;
        pendingBursts = 0;
        spawning = false;
    }

    public static void startSpawning()
    {
        burstTimer = 30;
        spawning = true;
    }

    public static void update(Level level, int direction, int sign)
    {
        if(spawning && pendingBursts < 4 && --burstTimer <= 0)
        {
            pendingBursts++;
            burstTimer = 30;
        }
        int i;
        for(i = activeCount; --i >= 0;)
        {
            ParticleSystem particle = pool[i];
            boolean remove = false;
            particle.fallTimer -= 12;
            // The drop's head is at y - fallTimer, so a drop aimed at or below row 168 is removed
            // before it ever lands.
            if(particle.y - particle.fallTimer >= 160 + trailLength)
            {
                remove = true;
            } else
            if(particle.fallTimer <= 0)
            {
                particle.x -= direction;
                particle.y -= sign;
                particle.fallTimer = 0;
                int frame = ++particle.frameIndex;
                // frameIndex starts at -1, so frame 0 is the landing update; landing on a blocked
                // cell forces 3 to recycle it at once.
                if(frame == 0 && !level.isFree(particle.x, particle.y))
                    frame = 3;
                if(frame >= 3)
                    remove = true;
            }
            if(remove)
            {
                // Move the last active particle into this slot and park this one behind it
                pool[i] = pool[--activeCount];
                // Iteration runs downward, so the drop moved into slot i was already updated this
                // call.
                pool[activeCount] = particle;
            }
        }

        // pendingBursts is how many drops spawn on every call, not a one-off queue; it only
        // shrinks when the pool is full.
        for(i = pendingBursts; --i >= 0;)
        {
            if(activeCount >= 64)
            {
                pendingBursts--;
                break;
            }
            ParticleSystem particle = pool[activeCount++];
            particle.y = RandomUtil.nextInt(240);
            // Starting fallTimer at y puts the head at row 0; e.g. y=100, x=20 starts at (70, 0)
            // and lands at (20, 100).
            particle.x = RandomUtil.nextInt(256) - (particle.y >> 1);
            particle.fallTimer = particle.y;
            particle.frameIndex = -1;
        }

    }

    public static void draw(Graphics graphics)
    {
        int i;
        for(i = activeCount; --i >= 0;)
        {
            ParticleSystem particle = pool[i];
            int fall;
            if((fall = particle.fallTimer) == 0)
            {
                sprite.drawFrame(graphics, particle.x, particle.y, particle.frameIndex);
                continue;
            }
            graphics.setClip(0, 0, 176, 160);
            // Each 12-unit drop in fall moves the head down 12 and left 6, so the trail is drawn
            // up and to the right of the head.
            int px = particle.x + (fall >> 1);
            int py = particle.y - fall;
            int j = light.length;
            while(--j >= 0)
            {
                py -= 2;
                if(particle.y >= 160)
                    graphics.setColor(dark[j]);
                else
                    graphics.setColor(light[j]);
                graphics.fillRect(px, py, 1, 2);
                px++;
            }
        }

    }

    public static void decodeTiles(int setIndex, short table[])
    {
        boolean flags[] = tileFlags[setIndex];
        int i = 0;
        do
        {
            if(i >= 64)
                break;
            short code = table[i];
            if(code != 255 && (code & 0x8000) == 0)
            {
                // For code 0x125, rows read bits 4 then 5, and the rectangle is 2 wide and 2 high.
                int bit = (code >> 8 << 1) + (code >> 4 & 3);
                int width = (code >> 2 & 3) + 1;
                int height = (code & 3) + 1;
                int pos = i;
                do
                {
                    if(--height < 0)
                        break;
                    int b = bit;
                    int word = 0;
                    // Splits the bit index into a bitMasks word and offset; a word past the array
                    // reads as false.
                    while(b >= 32) 
                    {
                        b -= 32;
                        word++;
                    }
                    boolean set = word < bitMasks.length && (bitMasks[word] >> b & 1) > 0;
                    for(int c = 0; c < width; c++)
                        flags[pos++] = set;

                    // Flags form an 8-wide grid, so this moves to the next row; a rectangle
                    // reaching past index 63 throws.
                    pos += 8 - width;
                    bit++;
                } while(true);
            }
            i++;
        } while(true);
    }

    public static void swapTiles(int a, int b)
    {
        // Only the row references swap, so no flags are copied.
        boolean tmp[] = tileFlags[a];
        tileFlags[a] = tileFlags[b];
        tileFlags[b] = tmp;
    }

    public static boolean isTileSet(int setIndex, int tileIndex)
    {
        return tileFlags[setIndex][tileIndex];
    }

}
