/*
 * Loads dbunit data set files into a database while the Spring container is still processing bean
 * definitions. doExecute first builds the data set from the configured resources, optionally
 * substitutes blob placeholders from a directory, and wraps it to skip comment rows. It then runs
 * a CLEAN_INSERT inside a new transaction, which empties the data set's tables and inserts its
 * rows. The inherited base class resolves the transaction manager bean and supplies it.
 */
package ru.torrario.util.test.extension.db;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import lombok.Setter;

import org.dbunit.database.IMetadataHandler;
import org.dbunit.dataset.DataSetException;
import org.dbunit.dataset.IDataSet;
import org.dbunit.dataset.common.SkipCommentsDataSetWrapper;
import org.dbunit.dataset.datatype.IDataTypeFactory;
import org.dbunit.operation.DatabaseOperation;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.core.PriorityOrdered;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

import ru.torrario.util.test.support.DataSetHelper;

@Setter
public class DataSetOperationsProcessor extends TransactionalOperationsProcessor implements BeanFactoryPostProcessor, PriorityOrdered {

    private String schemaName;
    private IDataTypeFactory dataTypeFactory;
    private IMetadataHandler metadataHandler;
    private List<Resource> resources;
    private Resource blobsDirectory;

    @Override
    protected void doExecute(final DataSourceTransactionManager manager) throws Exception {
        // The data set is built before any transaction is opened, so an unreadable file fails
        // without touching the database.
        final IDataSet dataSet = createDataset();

        // PROPAGATION_REQUIRES_NEW gives the load its own transaction, which is committed when the
        // callback returns normally.
        new TransactionTemplate(manager, new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW)).execute(new TransactionCallbackWithoutResult() {
            @Override
            protected void doInTransactionWithoutResult(TransactionStatus status) {
                try {
                    DataSetHelper.doWithDataSet(manager.getDataSource(), schemaName, dataTypeFactory, metadataHandler, dataSet, DatabaseOperation.CLEAN_INSERT);
                } catch (Exception ex) {
                    // Rethrowing as an unchecked exception makes TransactionTemplate roll back the
                    // whole load, so no partial insert is committed.
                    throw new BeanInitializationException(ex.getMessage(), ex);
                }
            }
        });
    }

    private IDataSet createDataset() throws IOException, DataSetException {
        Collection<File> files = Lists.newArrayListWithExpectedSize(resources.size());
        for (Resource dataFile : resources) {
            // Resource.getFile requires the resource to resolve to a file on the file system; a
            // resource that does not, such as one inside a jar, throws here.
            files.add(dataFile.getFile());
        }
        IDataSet dataSet = DataSetHelper.createDataSet(files);
        // Blob replacement is optional; without blobsDirectory the data set is used as parsed.
        if (blobsDirectory != null) {
            dataSet = DataSetHelper.fillReplacementObjects(dataSet, DataSetHelper.createBlobsReplacements(blobsDirectory.getFile()));
        }
        return new SkipCommentsDataSetWrapper(dataSet);
    }
}
