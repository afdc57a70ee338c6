/*
 * Turns a delimited text line into a record. The line is split with the separator and dataCount by
 * StringUtil.split, and the resulting array goes to the subclass's processCreateEssenceRecord. Any
 * non-IO exception from the subclass is wrapped in an IOException whose message rejoins the fields
 * with the separator.
 */
package ru.torrario.util.io.reader;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torrario.util.core.StringUtil;
import ru.torrario.util.io.RecordsCreator;

public abstract class RecordsCreatorTemplate<E> implements RecordsCreator<E> {

    protected final Logger LOG = LoggerFactory.getLogger(getClass());

    protected final String sourceDataSeparator;
    protected final int dataCount;

    protected RecordsCreatorTemplate(String sourceDataSeparator, int dataCount) {
        this.sourceDataSeparator = sourceDataSeparator;
        this.dataCount = dataCount;
    }

    protected abstract E processCreateEssenceRecord(String[] data) throws Exception;

    @Override
    public E createEssenceRecord(String line) throws IOException {
        if (LOG.isDebugEnabled()) LOG.debug("Processing line:\n{}", line);
        return createEssenceRecord(StringUtil.split(line, sourceDataSeparator, dataCount));
    }

    public E createEssenceRecord(String[] data) throws IOException {
        try {
            return processCreateEssenceRecord(data);
        } catch (IOException ioex) {
            // An IOException is rethrown as is, so it is not wrapped a second time.
            throw ioex;
        } catch (Exception ex) {
            throw new IOException(String.format("Error in processing raw string '%s': '%s'", StringUtil.join(sourceDataSeparator, data), ex.getMessage()), ex);
        }
    }
}
