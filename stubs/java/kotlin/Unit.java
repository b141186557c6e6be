/*
 * Stand-in for kotlin.Unit, the one value of a function that returns nothing. kotlin-stdlib is
 * served, but its Result can't be called from Java under the names this code uses, and one package
 * can't come from two places, so the three kotlin types the code names stand here.
 */
package kotlin;

public final class Unit {
    public static final Unit INSTANCE = new Unit();

    private Unit() {
    }

    @Override
    public String toString() {
        return "kotlin.Unit";
    }
}
