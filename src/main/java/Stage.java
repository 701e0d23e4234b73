/**
 * The battlefield grid: 16 px cells in three layers (0 ground, 1 walls, 2 actor occupancy).
 */
public final class Stage
{
    /** World size in pixels */
    public static int width, height;
    /** World size in pixels, as the mini-map scales it */
    public static int mapWidth, mapHeight;

    private static byte[][][] cells;


    /** Makes an empty stage of cols x rows cells, walled around its border */
    public static final void init(int cols, int rows)
    {
        cells = new byte[3][rows][cols];
        mapWidth = width = cols * 16;
        mapHeight = height = rows * 16;
        for (int c = 0; c < cols; c++)
        {
            cells[1][0][c] = cells[1][rows - 1][c] = 1;
        }
        for (int r = 0; r < rows; r++)
        {
            cells[1][r][0] = cells[1][r][cols - 1] = 1;
        }
    }


    /** The cell holding pixel x, y; 0 outside the stage */
    public static final byte getCell(byte layer, int x, int y)
    {
        if (x < 0 || y < 0 || x >= width || y >= height)
            return 0;

        return cells[layer][y >> 4][x >> 4];
    }


    public static final void setCell(byte layer, int x, int y, byte v)
    {
        if (x < 0 || y < 0 || x >= width || y >= height)
            return;

        cells[layer][y >> 4][x >> 4] = v;
    }


    /** Outside the stage, a wall, or a cell an actor holds */
    public static final boolean isBlocked(int x, int y)
    {
        if (x < 0 || y < 0 || x >= width || y >= height)
            return true;

        return cells[1][y >> 4][x >> 4] != 0 || cells[2][y >> 4][x >> 4] != 0;
    }
}
