/**
 * Shares one table of seven short offsets with every implementing class.
 */
public interface OffsetTable
{
    short offsets[] = {0,0,10,20,30,44,58};
}
