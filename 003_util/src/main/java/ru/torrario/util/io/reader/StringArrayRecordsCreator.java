/*
 * Returns each line's split fields unchanged as a String array.
 */
package ru.torrario.util.io.reader;

public class StringArrayRecordsCreator extends RecordsCreatorTemplate<String[]> {

    public StringArrayRecordsCreator(String sourceDataSeparator, int dataCount) {
        super(sourceDataSeparator, dataCount);
    }

    @Override
    protected String[] processCreateEssenceRecord(String[] data) throws Exception {
        return data;
    }
}
