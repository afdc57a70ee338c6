package ru.torrario.util.io;

import java.util.List;

import ru.torrario.collections.CloseableIterator;

public interface RecordsReader<E, RC extends RecordsCreator<E>> extends CloseableIterator<List<E>> {

    RC getRecordsCreator();

    /**
     * @return Наименование источника данных (например имя файла)
     */
    String getSourceName();

    /**
     * @return Количество успешно прочитанных строк на данный момент
     */
    int getReaded();

    int getBlockSize();

    void setBlockSize(int blockSize);
}
