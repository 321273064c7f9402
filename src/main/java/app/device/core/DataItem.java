package app.device.core;

/**
 * One item of a type 2 frame: the low seven bits as value, the high bit as flag 1.
 */
public class DataItem {
    public int value;
    public int flag;
}
