/*
 * Runs index changes as one all-or-nothing step and supplies ready-made callbacks for insert,
 * update, partial update, delete, delete-all, optimize and unused-file cleanup. `doWithCallback`
 * wraps `modify`, which borrows a writer from the manager, runs the callback, and then commits the
 * writer with the callback's count. Any failure rolls the writer back and is rethrown as an
 * `IOException` naming the operation, the index and the callback's ids. The callbacks built here
 * use trace logging to collect the ids they touch.
 */
package ru.torrario.util.lucene;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.ReaderManager;
import org.apache.lucene.index.Term;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torrario.util.io.IOUtils;

/**
 * Вспомогательный класс для модификации индекса Lucene
 */
public abstract class LuceneModifierUtil {

    private static final Logger LOG = LoggerFactory.getLogger(LuceneModifierUtil.class);

    protected LuceneModifierUtil() {
    }

    /**
     * Catches `Throwable`, so errors as well as exceptions trigger the rollback. A rollback
     * failure is only logged, and the original cause is the one rethrown.
     */
    private static int modify(String operation, LuceneIndexManager manager, LuceneModifierCallback callback) throws IOException {
        int processedCount;

        final IndexWriter writer = manager.retrieveWriter();

        try {
            processedCount = callback.process(writer);
            manager.commitWriter(writer, processedCount);
        } catch (Throwable ex) {
            try {
                manager.rollbackWriter(writer);
            } catch (Throwable rollbackEx) {
                LOG.error("Failed to rollback index '{}'", manager.retrieveIndexName(), rollbackEx);
            }
            // `Iterables.toString` runs the lazy id view here, so for the built-in callbacks each
            // essence is converted again just to build the message.
            throw new IOException(String.format("Failed to modify(%s) index '%s' by ids: %s", operation, manager.retrieveIndexName(), Iterables.toString(callback.getProcessingIds())), ex);
        }
        return processedCount;
    }

    /**
     * Logs the start and the elapsed time around `modify` at debug level. When `modify` throws,
     * the finish line is not logged and the exception propagates unchanged.
     */
    public static int doWithCallback(String operation, LuceneIndexManager manager, LuceneModifierCallback callback) throws IOException {
        final String indexName = manager.retrieveIndexName();
        LOG.debug("Starting '{}' on index '{}'", operation, indexName);
        final Stopwatch watch = Stopwatch.createStarted();
        final int processedDocuments = modify(operation, manager, callback);
        LOG.debug("Finished '{}' on index '{}'. Changed documents: {}. Time: {}", operation, indexName, processedDocuments, watch.toString());
        return processedDocuments;
    }

    /**
     * The returned count is the number of essences the writer pulled through the transform, so an
     * empty iterable yields 0.
     */
    public static <E, PK extends Serializable> LuceneModifierCallback createInsertCallback(final LuceneBinderTransformer<E, PK> binderTransformer, final Iterable<E> essences) {
        return new LuceneModifierCallback() {
            @Override
            public int process(IndexWriter writer) throws Exception {
                final boolean traceEnabled = LOG.isTraceEnabled();
                final List<PK> insertedIds = traceEnabled ? new ArrayList<>() : Collections.<PK>emptyList();

                // A one-element array is used because the lambda below cannot reassign a captured
                // local. It ends up holding the class of the last essence, for the trace message
                // only.
                final Class<?>[] essenceClass = {Object.class};
                final AtomicInteger processedCount = new AtomicInteger(0);
                // `Iterables.transform` is lazy, so each essence is converted inside
                // `addDocuments` while the writer iterates, not before the call.
                writer.addDocuments(Iterables.transform(essences, input -> {
                    try {
                        final Document document = binderTransformer.reverseConvert(input);

                        if (traceEnabled) {
                            insertedIds.add(binderTransformer.getPrimaryKey(document));
                            essenceClass[0] = input.getClass();
                        }

                        return document;
                    } finally {
                        // Counting in `finally` also bumps the counter when a conversion throws.
                        // That exception then aborts `addDocuments`, and the count is discarded
                        // because `modify` rolls back.
                        processedCount.incrementAndGet();
                    }
                }));

                if (traceEnabled) {
                    LOG.trace("Documents of '{}' were inserted. ids: {}", essenceClass[0].getSimpleName(), insertedIds);
                }

                return processedCount.get();
            }

            @Override
            public Iterable<? extends Serializable> getProcessingIds() {
                // This view is lazy and re-derives every key through `getPrimaryKeyByEssence`
                // whenever it is iterated.
                return Iterables.transform(essences, binderTransformer::getPrimaryKeyByEssence);
            }
        };
    }

    public static <E, PK extends Serializable> LuceneModifierCallback createUpdateCallback(final LuceneIndexManager manager, final LuceneBinderTransformer<E, PK> binderTransformer, final Iterable<E> essences) {
        return new LuceneModifierCallback() {
            @Override
            public int process(IndexWriter writer) throws Exception {
                final boolean traceEnabled = LOG.isTraceEnabled();
                final List<PK> updatedIds = traceEnabled ? new ArrayList<>() : Collections.<PK>emptyList();

                Class<?> essenceClass = Object.class;

                int processedCount = 0;
                for (final E essence : essences) {
                    // `updateDocument` deletes every document matching this term and then adds the
                    // new one, so an essence that is not yet indexed gets inserted. The count
                    // grows by one per essence either way.
                    final Term primaryTerm = binderTransformer.getPrimaryKey(essence);

                    final Document document = binderTransformer.reverseConvert(essence);
                    writer.updateDocument(primaryTerm, document);
                    processedCount++;

                    if (traceEnabled) {
                        updatedIds.add(binderTransformer.getPrimaryKey(document));
                        essenceClass = essence.getClass();
                    }
                }

                if (traceEnabled) {
                    LOG.trace("Documents of '{}' were updated. ids: {}", essenceClass.getSimpleName(), updatedIds);
                }

                return processedCount;
            }

            @Override
            public Iterable<? extends Serializable> getProcessingIds() {
                return Iterables.transform(essences, binderTransformer::getPrimaryKeyByEssence);
            }
        };
    }

    /**
     * Reads each essence's stored documents, merges them through the processor, and writes the
     * merged result back. If a consumer is given, it receives every merged object once all
     * essences have been processed.
     */
    public static <E, PK extends Serializable> LuceneModifierCallback createPartialUpdateCallback(final LuceneBinderTransformer<E, PK> binderTransformer, final boolean nearRealTime, final Iterable<E> essences,
                                                                                                  final LucenePartialUpdateProcessor<E> partialUpdateCallback, final Consumer<List<E>> updatedEssencesConsumer) {
        return new LuceneModifierCallback() {
            @Override
            public int process(IndexWriter writer) throws Exception {
                final boolean traceEnabled = LOG.isTraceEnabled();
                final List<PK> updatedIds = traceEnabled ? new ArrayList<>() : Collections.<PK>emptyList();

                Class<?> essenceClass = Object.class;

                // The near-real-time reader is opened from the writer and also sees this writer's
                // uncommitted changes. The directory reader sees only the last commit. For
                // example, an essence added earlier in an uncommitted batch is found and merged
                // only when `nearRealTime` is true.
                final ReaderManager readerManager = nearRealTime ? new ReaderManager(writer, false, false) : new ReaderManager(writer.getDirectory());
                final DirectoryReader reader = readerManager.acquire();

                // With no consumer this stays an immutable empty list. The `add` below is guarded
                // by the same null check, so it is never called on that list.
                final List<E> updatedEssences = updatedEssencesConsumer == null ? Collections.<E>emptyList() : new ArrayList<>();
                int processedCount = 0;
                try {
                    for (final E essence : essences) {
                        final Term primaryTerm = binderTransformer.getPrimaryKey(essence);

                        // An essence with no stored document writes nothing and counts 0. If three
                        // documents share the key, each updateDocument replaces all of them, so
                        // one merged document remains but processedCount grows by 3. Deleted copies,
                        // such as the old version of a committed update, are skipped.
                        for (final Document document : LuceneUtil.documentsByTerm(reader, primaryTerm, true)) {
                            final E current = binderTransformer.convert(document);
                            final E updated = partialUpdateCallback.processPartialUpdate(current, essence);

                            writer.updateDocument(primaryTerm, binderTransformer.reverseConvert(updated));
                            processedCount++;

                            if (traceEnabled) {
                                updatedIds.add(binderTransformer.getPrimaryKey(document));
                                essenceClass = essence.getClass();
                            }

                            if (updatedEssencesConsumer != null) {
                                updatedEssences.add(updated);
                            }
                        }
                    }
                } finally {
                    // The reader is released and its manager closed even when conversion, the
                    // processor or the writer throws. A close failure is swallowed so it cannot
                    // hide the original error.
                    readerManager.release(reader);
                    IOUtils.closeQuietly(readerManager);
                }

                if (traceEnabled) {
                    LOG.trace("Documents of '{}' were partially updated. ids: {}", essenceClass.getSimpleName(), updatedIds);
                }

                // The consumer runs only when every essence succeeded, and it runs before `modify`
                // commits. If the commit then fails and rolls back, the consumer has already seen
                // merged objects that were never committed.
                if(updatedEssencesConsumer != null){
                    updatedEssencesConsumer.accept(updatedEssences);
                }

                return processedCount;
            }

            @Override
            public Iterable<? extends Serializable> getProcessingIds() {
                return Iterables.transform(essences, binderTransformer::getPrimaryKeyByEssence);
            }
        };
    }

    /**
     * Passes a null consumer, so the merged objects are not collected.
     */
    public static <E, PK extends Serializable> LuceneModifierCallback createPartialUpdateCallback(LuceneBinderTransformer<E, PK> binderTransformer, boolean nearRealTime, final Iterable<E> essences, final LucenePartialUpdateProcessor<E> partialUpdateCallback) {
        return createPartialUpdateCallback(binderTransformer, nearRealTime, essences, partialUpdateCallback, null);
    }

    /**
     * Deletes by each essence's primary-key term. The count grows by one per essence whether or
     * not any document matched. For example, deleting 3 essences of which only 1 is indexed
     * returns 3.
     */
    public static <E, PK extends Serializable> LuceneModifierCallback createDeleteCallback(final LuceneBinderTransformer<E, PK> binderTransformer, final Iterable<E> essences) {
        return new LuceneModifierCallback() {
            @Override
            public int process(IndexWriter writer) throws Exception {
                final boolean traceEnabled = LOG.isTraceEnabled();
                final List<PK> deletedIds = traceEnabled ? new ArrayList<>() : Collections.<PK>emptyList();

                Class<?> essenceClass = Object.class;

                int processedCount = 0;
                for (final E essence : essences) {
                    writer.deleteDocuments(binderTransformer.getPrimaryKey(essence));
                    processedCount++;

                    if (traceEnabled) {
                        // Unlike the update callbacks, the traced id comes from a full conversion
                        // of the essence, because there is no stored document at hand.
                        deletedIds.add(binderTransformer.getPrimaryKeyByEssence(essence));
                        essenceClass = essence.getClass();
                    }
                }

                if (traceEnabled) {
                    LOG.trace("Documents of '{}' were deleted. ids: {}", essenceClass.getSimpleName(), deletedIds);
                }

                return processedCount;
            }

            @Override
            public Iterable<? extends Serializable> getProcessingIds() {
                return Iterables.transform(essences, binderTransformer::getPrimaryKeyByEssence);
            }
        };
    }

    public static LuceneModifierCallback createDeleteAllCallback() {
        return writer -> {
            writer.deleteAll();
            // Returns -1 because the number of removed documents is not known here. That -1 is the
            // count passed to `commitWriter`.
            return -1;
        };
    }

    public static LuceneModifierCallback createOptimizeCallback() {
        // Merges the index down to a single segment.
        return createOptimizeCallback(1);
    }

    public static LuceneModifierCallback createOptimizeCallback(final int maxNumSegments) {
        return writer -> {
            // Pending changes are committed before the merge starts. `forceMerge` with `doWait`
            // true then blocks until the merge finishes, so `modify` commits only after merging
            // ends.
            writer.commit();
            writer.forceMerge(maxNumSegments, true);
            return -1;
        };
    }

    public static LuceneModifierCallback createDeleteUnusedFilesCallback() {
        return writer -> {
            writer.deleteUnusedFiles();
            // Returns 0, since removing unused files changes no documents.
            return 0;
        };
    }
}
