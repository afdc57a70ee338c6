/*
 * Holds a comparison outcome fixed at construction: the identical flag and a difference text,
 * which describeDifference and getDifference both return unchanged.
 */
package ru.torrario.util.test.compare;

/**
 * Реализация {@link ICompareResult} для работы по умолчанию
 */
public class DefaultCompareResult implements ICompareResult {

    private final boolean identical;
    /**
     * DefaultValueComparator passes null here when the values match.
     */
    private final String difference;

    @Override
    public String describeDifference() {
        return difference;
    }

    public DefaultCompareResult(boolean identical, String difference) {
        this.identical = identical;
        this.difference = difference;
    }

    @Override
    public boolean isIdentical() {
        return identical;
    }

    public String getDifference() {
        return difference;
    }
}
