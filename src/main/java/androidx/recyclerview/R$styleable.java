/*
 * Holds the attribute id array for the RecyclerView styleable, filled once when the class loads.
 */
package androidx.recyclerview;

public abstract class R$styleable
{
    public static final int[] RecyclerView;
    
    static {
        RecyclerView = new int[] { 16842948, 16842987, 16842993, 2130968765, 2130968766, 2130968767, 2130968768, 2130968769, 2130968811, 2130968890, 2130968922, 2130968928 };
    }
}
