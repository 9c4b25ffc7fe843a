/**
 * A script variable: var.s defines it with '7', scripts set it with '8' and saves keep its value.
 */
public class Stat {

    public String name;
    public int value;
}
