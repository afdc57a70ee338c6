/*
 * Factory bean that builds a new list padded to a set size. The given values come first, and
 * copies of a filler value, null unless one is set, fill the rest. The checks run again each time
 * an instance is created.
 */
package ru.torrario.util.spring.beans.factory;

import java.util.ArrayList;
import java.util.List;

import ru.torrario.util.spring.Assert;

public class FixedSizeListFactory<T> extends AbstractListableFactoryBean<List<T>> {

    private List<T> values;
    private int size;
    private T dummyValue = null;

    public FixedSizeListFactory() {
        super(List.class);
    }

    @Override
    protected List<T> createInstance() throws Exception {
        validate();
        List<T> result = new ArrayList<T>(size);
        result.addAll(values);
        // Runs size minus value count times. For example, size 5 with values [a, b] adds three
        // fillers, giving [a, b, f, f, f], and equal sizes add none.
        for (int i = 0; i < size - values.size(); i++) {
            result.add(dummyValue);
        }
        return result;
    }

    private void validate() {
        // A null or empty value list fails here. An unset size stays 0 and fails the next check,
        // and a size below the value count fails the last one, so the loop never gets a negative
        // count.
        Assert.notEmpty(values, "Can not create FixedSizeList: no initial values specified");
        Assert.isTrue(size > 0, "Can not create FixedSizeList: size not specified");
        Assert.isTrue(size >= values.size(), "Can not create FixedSizeList: specified size is smaller than initial values list");
    }

    public List<T> getValues() {
        return values;
    }

    public void setValues(List<T> values) {
        this.values = values;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public T getDummyValue() {
        return dummyValue;
    }

    public void setDummyValue(T dummyValue) {
        this.dummyValue = dummyValue;
    }
}
