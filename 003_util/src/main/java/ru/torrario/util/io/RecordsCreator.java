/*
 * Builds one record of type E from a single text line.
 */
package ru.torrario.util.io;

import java.io.IOException;

public interface RecordsCreator<E> {

    E createEssenceRecord(String line) throws IOException;

}
