/**
 * Steps along a straight line between two grid points using only integer arithmetic. start picks
 * the longer axis, sets length to its extent and sets the error term. Each step moves one along
 * that axis, and also along the other axis when the error is not negative. After length steps x
 * and y equal the end point, and further steps do nothing; for (0,0) to (3,1) the path is (1,0),
 * (2,1), (3,1).
 */
public class LineWalker {
    public int stepX;
    public int fastStepX;
    public int stepY;
    public int fastStepY;
    public int errorStepPos;
    public int errorStepNeg;
    public int error;
    public int startX;
    public int startY;
    public int x;
    public int y;
    public int length;
    public int index;

    public void start(int x0, int y0, int x1, int y1)
    {
        int dx = x1 - x0;
        int dy = y1 - y0;
        if (dx < 0) {
            dx = -dx;
            stepX = -1;
        } else
            stepX = 1;

        if (dy < 0) {
            dy = -dy;
            stepY = -1;
        } else
            stepY = 1;

        if (dx < dy) {
            int tmp = dx;
            dx = dy;
            dy = tmp;
            fastStepX = 0;
            fastStepY = stepY;
        } else {
            fastStepX = stepX;
            fastStepY = 0;
        }

        error = (dy << 1) - dx;
        errorStepPos = dy << 1;
        errorStepNeg = (dy - dx) << 1;
        length = dx;
        index = 0;
        x = startX = x0;
        y = startY = y0;
    }

    public void advance(int steps)
    {
        for(int step = 0; step < steps; step++) {
            step();
        }
    }

    public void step()
    {
        if (index < length) {
            if (error < 0) {
                x += fastStepX;
                y += fastStepY;
                error += errorStepPos;
            } else {
                x += stepX;
                y += stepY;
                error += errorStepNeg;
            }
            index++;
        }
    }
}
