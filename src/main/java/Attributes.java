/**
 * Plain holder for seven public integer stats, with no behaviour of its own.
 */
public class Attributes {

    public int strengthStat;
    public int agilityStat;
    public int wisdomStat;
    public int luckStat;
    public int speedStat;
    public int defenseStat;
    public int healthStat;
}
