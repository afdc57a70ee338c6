/*
 * Maps Java values to the byte and term forms Lucene indexes and searches. Integers and longs are
 * prefix coded at full precision, floating types first become sortable integers, and other values
 * become lowercased strings. It also chooses sort field types by class and maps null to sentinel
 * primitives and back. It reads documents and terms from every segment of a reader, and turns
 * objects into stored bytes through a pluggable ObjectToByteConverter with JSON and Kryo
 * instances. valueToByte(V) is the encoding LuceneQueryUtil relies on for term queries.
 */
package ru.torrario.util.lucene;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.SortedNumericSortField;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.BytesRefBuilder;
import org.apache.lucene.util.LegacyNumericUtils;
import org.apache.lucene.util.NumericUtils;

import ru.torrario.util.core.FormatUtil;
import ru.torrario.util.io.SerializeUtils;
import ru.torrario.util.spring.util.ReflectionUtil;

public abstract class LuceneUtil {

    /**
     * Integer.MIN_VALUE stands for null, so a real stored minimum int reads back as null through
     * primitiveToInteger.
     */
    public static final int INTEGER_NULL_VALUE = Integer.MIN_VALUE;
    public static final long LONG_NULL_VALUE = Long.MIN_VALUE;
    public static final double DOUBLE_NULL_VALUE = Double.NEGATIVE_INFINITY;
    /**
     * dateToLong(Date) uses the minimum sentinel for null. The maximum one can be passed as
     * nullValue instead.
     */
    public static final long DATE_MIN_NULL_VALUE = Long.MIN_VALUE;
    public static final long DATE_MAX_NULL_VALUE = Long.MAX_VALUE;

    public static final Pattern SPACE_REGEXP = Pattern.compile("\\s+");

    protected LuceneUtil() { }

    /**
     * Checks run in order. BigDecimal sorts as DOUBLE and Date as LONG milliseconds. Any other
     * class, such as String or Short, falls to STRING.
     */
    public static SortField.Type sortFieldType(Class<?> targetClass) {
        if (Integer.class.isAssignableFrom(targetClass)) {
            return SortField.Type.INT;
        } else if (Long.class.isAssignableFrom(targetClass)) {
            return SortField.Type.LONG;
        } else if (Float.class.isAssignableFrom(targetClass)) {
            return SortField.Type.FLOAT;
        } else if (Double.class.isAssignableFrom(targetClass)) {
            return SortField.Type.DOUBLE;
        } else if (BigDecimal.class.isAssignableFrom(targetClass)) {
            return SortField.Type.DOUBLE;
        } else if (Date.class.isAssignableFrom(targetClass)) {
            return SortField.Type.LONG;
        } else {
            return SortField.Type.STRING;
        }
    }

    /**
     * Numeric types get a SortedNumericSortField, which sorts on the field's sorted-numeric doc
     * values rather than on indexed terms.
     */
    public static SortField sortField(String name, Class<?> targetClass, boolean reverse) {
        SortField.Type type = sortFieldType(targetClass);
        if (SortField.Type.STRING.equals(type)) {
            return new SortField(name, type, reverse);
        } else {
            return new SortedNumericSortField(name, type, reverse);
        }
    }

    /**
     * Deleted documents are included because checkNotDeleted is false.
     */
    public static List<Document> documentsByTerm(IndexReader reader, Term term) throws IOException {
        return documentsByTerm(reader, term, false);
    }

    /**
     * Doc IDs are per segment, so each document is loaded from its own leaf reader. postings is
     * null when the segment lacks the term. liveDocs is null when the segment has no deletions, in
     * which case every posting is kept. Results come back ordered by segment, then doc ID.
     */
    public static List<Document> documentsByTerm(IndexReader reader, Term term, boolean checkNotDeleted) throws IOException {
        List<Document> result = Lists.newArrayList();
        for (LeafReaderContext atomicReaderContext : reader.leaves()) {
            LeafReader atomicReader = atomicReaderContext.reader();
            PostingsEnum docsEnum = atomicReader.postings(term, PostingsEnum.NONE);
            Bits liveDocs = checkNotDeleted ? atomicReader.getLiveDocs() : null;
            int docID;
            while (docsEnum != null && ((docID = docsEnum.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)) {
                if ((liveDocs != null) && !liveDocs.get(docID)) continue;
                result.add(atomicReader.document(docID));
            }
        }
        return result;
    }

    /**
     * The set removes terms repeated across segments. Each term is decoded as UTF-8 text.
     */
    public static Set<String> allTermsForField(IndexReader reader, String field) throws IOException {
        BytesRef term;
        Set<String> allTerms = new HashSet<>();
        for (LeafReaderContext atomicReaderContext : reader.leaves()) {
            LeafReader atomicReader = atomicReaderContext.reader();
            Terms terms = atomicReader.terms(field);
            if (terms != null) {
                TermsEnum te = terms.iterator();
                while ((term = te.next()) != null) {
                    allTerms.add(term.utf8ToString());
                }
            }
        }
        return allTerms;
    }

    /**
     * Null class or value gives an empty BytesRef. Float goes through a sortable int, and Double
     * and BigDecimal go through a sortable long of doubleValue(), before prefix coding with shift
     * 0. For example, BigDecimal 1.5 becomes double 1.5, then a sortable long, then a prefix-coded
     * long. Other Number types such as Short throw.
     */
    public static <N extends Number> BytesRef valueToByte(Class <N> numberClass, N value) {
        if ((numberClass == null) || (value == null)) {
            return new BytesRef();
        } else {
            BytesRefBuilder bytesValue;
            if (Integer.class.isAssignableFrom(numberClass)) {
                bytesValue = new BytesRefBuilder();
                LegacyNumericUtils.intToPrefixCoded(value.intValue(), 0, bytesValue);
            } else if (Long.class.isAssignableFrom(numberClass)) {
                bytesValue = new BytesRefBuilder();
                LegacyNumericUtils.longToPrefixCoded(value.longValue(), 0, bytesValue);
            } else if (Float.class.isAssignableFrom(numberClass)) {
                return valueToByte(Integer.class, NumericUtils.floatToSortableInt(value.floatValue()));
            } else if (Double.class.isAssignableFrom(numberClass)) {
                return valueToByte(Long.class, NumericUtils.doubleToSortableLong(value.doubleValue()));
            } else if (BigDecimal.class.isAssignableFrom(numberClass)) {
                return valueToByte(Long.class, NumericUtils.doubleToSortableLong(value.doubleValue()));
            } else {
                throw new UnsupportedOperationException(
                        String.format("Number class '%s' not supported by '%s'", numberClass.getSimpleName(), LuceneUtil.class.getSimpleName())
                );
            }
            return bytesValue.toBytesRef();
        }
    }

    /**
     * Dates are encoded as prefix-coded millisecond longs. Enums use their lowercased name. Float,
     * Double and other non-listed types fall to lowercased String.valueOf, so "Foo Bar" becomes
     * "foo bar" and 1.5f becomes "1.5". Null gives an empty BytesRef.
     */
    public static <V> BytesRef valueToByte(V value) {
        if (value != null) {
            Class<?> valueClass = value.getClass();
            if (Enum.class.isAssignableFrom(valueClass)) {
                return new BytesRef(((Enum<?>) value).name().toLowerCase());
            } else if (Boolean.class.isAssignableFrom(valueClass)) {
                return new BytesRef(FormatUtil.format((Boolean) value).toLowerCase());
            } else if (Date.class.isAssignableFrom(valueClass)) {
                return valueToByte(Long.class, dateToLong((Date) value));
            } else if (Integer.class.isAssignableFrom(valueClass)) {
                return valueToByte(Integer.class, (Integer) value);
            } else if (Long.class.isAssignableFrom(valueClass)) {
                return valueToByte(Long.class, (Long) value);
            } else {
                return new BytesRef(String.valueOf(value).toLowerCase());
            }
        } else {
            return new BytesRef();
        }
    }

    public static <V> Term valueToTerm(String field, V value) {
        return new Term(field, valueToByte(value));
    }

    public static Long dateToLong(Date value){
        return dateToLong(value, DATE_MIN_NULL_VALUE);
    }

    public static Long dateToLong(Date value, Long nullValue){
        return (value != null) ? value.getTime() : nullValue;
    }

    /**
     * LONG_NULL_VALUE equals DATE_MIN_NULL_VALUE, so a null date written by dateToLong reads back
     * as null.
     */
    public static Date longToDate(Long value) {
        return longToDate(value, LONG_NULL_VALUE);
    }

    public static Date longToDate(Long value, Long nullValue) {
        // Long.equals compares values, so any Long holding the sentinel maps to null.
        return value != null && !value.equals(nullValue) ? new Date(value) : null;
    }

    /**
     * The parsed value goes through longToDate, so a null result or the sentinel gives a null
     * Date.
     */
    public static Date longAsStringToDate(String value) {
        return longToDate(FormatUtil.parseLongQuietly(value));
    }

    public static int integerToPrimitive(Integer i) {
        return (i == null) ? INTEGER_NULL_VALUE : i;
    }

    public static Integer primitiveToInteger(int i) {
        return i == INTEGER_NULL_VALUE ? null : i;
    }

    public static long longToPrimitive(Long i) {
        return (i == null) ? LONG_NULL_VALUE : i;
    }

    public static Long primitiveToLong(long i) {
        return (i == LONG_NULL_VALUE) ? null : i;
    }

    /**
     * Null becomes negative infinity. doubleValue() can round values with more precision than a
     * double holds.
     */
    public static double bigDecimalToPrimitive(BigDecimal d) {
        return (d == null) ? DOUBLE_NULL_VALUE : d.doubleValue();
    }

    public static BigDecimal primitiveToBigDecimal(double d) {
        return d == DOUBLE_NULL_VALUE ? null : BigDecimal.valueOf(d);
    }

    public static <T> byte[] objectToByte(T object) {
        return objectToByte(object, JSON_OBJECT_TO_BYTE_CONVERTER);
    }

    /**
     * Null maps to an empty array, which byteToObject turns back into null. The return after
     * rethrowRuntimeException is reached only if that call returns.
     */
    public static <T> byte[] objectToByte(T object, ObjectToByteConverter converter) {
        if (object == null) {
            return BytesRef.EMPTY_BYTES;
        } else {
            try {
                return converter.convert(object);
            } catch (Exception ex) {
                ReflectionUtil.rethrowRuntimeException(ex);
                return BytesRef.EMPTY_BYTES;
            }
        }
    }

    public static <T> T byteToObject(Class<T> objectClass, BytesRef array) {
        return byteToObject(objectClass, array, JSON_OBJECT_TO_BYTE_CONVERTER);
    }

    /**
     * deepCopyOf copies just the length bytes starting at offset into a new array, because the
     * converter receives a bare byte[] and the BytesRef may view a slice of a larger shared array.
     */
    public static <T> T byteToObject(Class<T> objectClass, BytesRef array, ObjectToByteConverter converter) {
        if ((array == null) || (array.length == 0)) {
            return null;
        } else {
            try {
                return converter.reverseConvert(objectClass, BytesRef.deepCopyOf(array).bytes);
            } catch (Exception ex) {
                ReflectionUtil.rethrowRuntimeException(ex);
                return null;
            }
        }
    }

    /**
     * Bytes produced by convert are meant to be read back by reverseConvert of the same converter,
     * so objectToByte and byteToObject must be given matching instances.
     */
    public interface ObjectToByteConverter {
        <S> byte[] convert(S value) throws Exception;

        <S> S reverseConvert(Class<S> objectClass, byte[] bytes) throws Exception;
    }


    public static final ObjectToByteConverter JSON_OBJECT_TO_BYTE_CONVERTER = new ObjectToByteConverter() {
        @Override
        public <S> byte[] convert(S object) throws Exception {
            return SerializeUtils.serializeJson(object);
        }

        @Override
        public <S> S reverseConvert(Class<S> objectClass, byte[] bytes) throws Exception {
            return SerializeUtils.deserializeJson(objectClass, bytes);
        }

        // The label identifies the converter when it is printed or logged.
        @Override
        public String toString() {
            return "JSON converter";
        }
    };

    /**
     * Delegates to the Kryo methods of SerializeUtils. Its bytes are not interchangeable with
     * those of the JSON converter.
     */
    public static final ObjectToByteConverter KRYO_OBJECT_TO_BYTE_CONVERTER = new ObjectToByteConverter() {
        @Override
        public <S> byte[] convert(S object) throws Exception {
            return SerializeUtils.serializeKryo(object);
        }

        @Override
        public <S> S reverseConvert(Class<S> objectClass, byte[] bytes) throws Exception {
            return SerializeUtils.deserializeKryo(objectClass, bytes);
        }

        @Override
        public String toString() {
            return "KRYO converter";
        }
    };
}
