public interface OffsetTable
{
    short ra[] = {0,0,10,20,30,44,58};
}
