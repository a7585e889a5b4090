package nova.common;

import java.awt.Color;

/**
 * A source of values over time, with a display color.
 */
public interface Valued {

    Object getValue(double time);

    Object getValue(double time, int pin);

    Color getColor();

    void setColor(Color color);

    int getPinType(int pin);
}
