package ru.torrario.util.test.compare;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.stream.StreamSource;

import lombok.NonNull;

import org.custommonkey.xmlunit.DetailedDiff;
import org.custommonkey.xmlunit.Diff;
import org.custommonkey.xmlunit.XMLUnit;
import org.dbunit.dataset.datatype.DataType;
import org.dbunit.dataset.datatype.TypeCastException;
import org.json.JSONException;
import org.skyscreamer.jsonassert.JSONCompare;
import org.skyscreamer.jsonassert.JSONCompareMode;
import org.skyscreamer.jsonassert.JSONCompareResult;
import org.xml.sax.SAXException;

import ru.torrario.util.io.IOUtils;
import ru.torrario.util.test.support.XmlHelper;
import ru.torrario.util.xml.XMLUtils;

/**
 * Компаратор для BLOB-данных, может быть использован для XML и JSON данных,
 * для остальной информации стоит использовать {@link DefaultValueComparator}
 */
public class BlobValueComparator implements IValueComparator {

    public static final String TRANSFORM_BLOB_TEMPLATE_FILE = "blobs_transform.xslt";

    /**
     * These result objects hold no state and are shared by all calls and instances.
     */
    private static final ICompareResult IDENTICAL = new IdenticalResult();
    private static final ICompareResult WAS_NULL = new WasNullResult();
    private static final ICompareResult WAS_NOT_NULL = new WasNotNullResult();

    private final Charset charset; // для настройки кодировки
    private final File transformXls;
    private final File artifactsDirectory;
    /**
     * The placeholder is encoded both with the platform default charset and with the configured
     * one. A byte value matches if it equals either encoding.
     */
    private final byte[] anyValueSystem;
    private final byte[] anyValueCharset;

    /**
     * Mutable per-instance state: the transformer is cached and the counter keeps growing, so one
     * instance should not be shared between concurrent comparisons.
     */
    private Transformer transformer;
    private int blobNumber = 0;

    /**
     * Конструктор интегрированного 'Callback'а для сравнения значения BLOB у DataBase
     * @param transformXls XSLT трансформация ожидаемых и полученных данных перед сравнением
     * @param artifactsDirectory куда складывать аффекты теста для BLOB данных
     */
    public BlobValueComparator(File transformXls, File artifactsDirectory) {
        this(Charset.forName("UTF-8"), transformXls, artifactsDirectory);
    }

    /**
     * Конструктор интегрированного 'Callback'а для сравнения значения BLOB у DataBase
     * @param charset кодировка в которой производится преобразование BLOB-данных
     * @param transformXls XSLT трансформация ожидаемых и полученных данных перед сравнением
     * @param artifactsDirectory куда складывать аффекты теста для BLOB данных
     */
    public BlobValueComparator(@NonNull Charset charset, File transformXls, File artifactsDirectory) {
        this.charset = charset;
        this.transformXls = transformXls;
        this.artifactsDirectory = artifactsDirectory;

        this.anyValueSystem = PLACEHOLDERS_ANY_VALUE.getBytes();
        this.anyValueCharset = PLACEHOLDERS_ANY_VALUE.getBytes(charset);
    }

    @Override
    public ICompareResult compare(DataType dataType, Object expectedVal, Object actualVal) throws TypeCastException {
        // The counter advances before any early return, so placeholder and null comparisons also
        // use up an artifact index.
        blobNumber++;

        // считаем, что не важно что сравнивать
        if (isAnyValueAlias(expectedVal) || isAnyValueAlias(actualVal))
            return IDENTICAL;

        // Нормализуем данные (если несколько типов данных, то приводим все к byte[])
        byte[] expected = getBytes(expectedVal);
        // An empty string or empty array becomes null, so empty versus null counts as identical.
        byte[] actual = getBytes(actualVal);

        // -- сравниваем данные -> тривиальные случаи
        if (expected == null && actual == null)
            return IDENTICAL;
        if (expected == null)
            return WAS_NOT_NULL;
        if (actual == null)
            return WAS_NULL;

        // The blobs directory is created only when an artifacts directory was given. The result of
        // mkdirs is not checked.
        File blobsArtifactsDir = null;
        if (this.artifactsDirectory != null) {
            blobsArtifactsDir = new File(this.artifactsDirectory, "blobs");
            blobsArtifactsDir.mkdirs();
        }

        // Both values are decompressed before decoding; a decompression error becomes a
        // RuntimeException.
        String expectedDoc = getDocumentFromBlob(expected, charset);
        String actualDoc = getDocumentFromBlob(actual, charset);
        // The format is decided from the actual document alone. Only a leading "<" means XML;
        // anything else, including leading whitespace, is treated as JSON.
        boolean isXml = actualDoc.startsWith("<");
        final String formatExt = (isXml ? ".xml" : ".json");

        if (blobsArtifactsDir != null) {
            // ❄ Записываем результаты тестов
            try {
                // Raw documents are written before comparing, so they exist even for matching
                // values. "%02d" pads the index, e.g. 3 gives "03_expected.xml" and 123 gives
                // "123_expected.xml".
                XmlHelper.writeXMLArtifact(blobsArtifactsDir, expectedDoc, String.format("%02d_" + "expected" + formatExt, blobNumber));
                XmlHelper.writeXMLArtifact(blobsArtifactsDir, actualDoc, String.format("%02d_" + "actual" + formatExt, blobNumber));
            } catch (IOException ex) {
                throw new RuntimeException("Could not produce blob artifact because: " + ex.getMessage(), ex);
            }
        }

        // -- сравним сами документы
        if (expectedDoc.equals(actualDoc)) {
            return IDENTICAL;
        }

        // -- приведем к нормальной форме
        String transformedExpected = isXml ? transformDocument(expectedDoc) : expectedDoc;
        String transformedActual = isXml ? transformDocument(actualDoc) : actualDoc;

        if (transformedExpected.equals(transformedActual)) {
            return IDENTICAL;
        }

        // Transformed copies are written only when a transformation exists; without one they would
        // equal the raw files.
        if (isXml && (blobsArtifactsDir != null && transformXls != null)) {
            // ❄ Записываем результаты тестов
            try {
                XmlHelper.writeXMLArtifact(blobsArtifactsDir, transformedExpected, String.format("%02d_" + "expected_transformed" + formatExt, blobNumber));
                XmlHelper.writeXMLArtifact(blobsArtifactsDir, transformedActual, String.format("%02d_" + "actual_transformed" + formatExt, blobNumber));
            } catch (IOException ex) {
                throw new RuntimeException("Could not produce blob artifact because: " + ex.getMessage(), ex);
            }
        }

        // собственное сравнение (xmlunit для XML, jsonassert для JSON)
        try {
            if (isXml) {
                Diff diff = XMLUnit.compareXML(transformedExpected, transformedActual);
                if (diff.identical()) {
                    return IDENTICAL;
                } else {
                    return new DefaultCompareResult(false, buildErrorMessage(buildDiffDetails(new DetailedDiff(diff)), (blobsArtifactsDir != null), blobNumber));
                }
            } else {
                // LENIENT mode accepts extra fields in the actual document and ignores array
                // order.
                JSONCompareResult compareResult = JSONCompare.compareJSON(transformedExpected, transformedActual, JSONCompareMode.LENIENT);
                if (compareResult.failed()) {
                    return new DefaultCompareResult(false, buildErrorMessage(compareResult.getMessage(), (blobsArtifactsDir != null), blobNumber));
                } else {
                    return IDENTICAL;
                }
            }
        } catch (SAXException | JSONException ex) {
            throw new RuntimeException("Could not parse " + formatExt, ex);
        } catch (IOException ex) {
            throw new RuntimeException("Internal error occurred", ex);
        }
    }

    /**
     * Проверка, является ли значение местозаместителем любого значения
     * @param val Объект для проверки
     * @return True - является местозаместителем, False - иначе
     */
    private boolean isAnyValueAlias(Object val) {
        if (val instanceof String) {
            return PLACEHOLDERS_ANY_VALUE.equals(val);
        } else if (val instanceof byte[]) {
            byte[] bytes = (byte[]) val;
            return bytes != null && (Arrays.equals(bytes, this.anyValueCharset) || Arrays.equals(bytes, this.anyValueSystem));
        }
        return false;
    }

    /**
     * Трансформация заданного документа
     * @param xml Тело для трансформации
     * @return Результат трансформации
     * @throws TypeCastException при ошибке трансформации
     */
    private String transformDocument(String xml) throws TypeCastException {
        // Without an XSLT file the document is returned unchanged.
        if (transformXls == null)
            return xml;
        try {
            return XMLUtils.transform(getTransformer(), xml);
        } catch (Exception ex) {
            throw new TypeCastException("Error transforming data: " + ex.getMessage(), ex);
        }
    }

    /**
     * Получение трансформер для работы с текущим документом
     * @return Трансформер для работы с текущим документом
     */
    private Transformer getTransformer() {
        // The stylesheet is compiled on first use and reused for all later documents.
        if (this.transformer == null && transformXls != null) {
            try {
                this.transformer = XMLUtils.getFactory().newTransformer(new StreamSource(transformXls));
            } catch (TransformerConfigurationException ex) {
                throw new RuntimeException("Could not compile file " + transformXls.getAbsolutePath(), ex);
            }
        }
        return this.transformer;
    }

    /**
     * Преобразование {@link Object} в массив {@code Byte}
     * @param value Объект для преобразования
     * @return Массив {@code Byte}
     * @throws TypeCastException при возникновении ошибки приведения типов
     */
    private byte[] getBytes(Object value) throws TypeCastException {
        byte[] rawBytes;
        if (value instanceof String) {
            rawBytes = ((String) value).getBytes(charset);
        } else if (value instanceof byte[]) {
            rawBytes = (byte[]) value;
        } else if (value != null) {
            throw new TypeCastException(value, DataType.BLOB);
        } else {
            rawBytes = null;
        }
        // An empty array counts as null, which lets empty and missing values match.
        return (rawBytes != null && rawBytes.length == 0) ? null : rawBytes;
    }

    private static String getDocumentFromBlob(byte[] gzipBytes, Charset charset) {
        try {
            byte[] xmlBytes = IOUtils.deCompressByteArrayAnyAlg(gzipBytes);
            return new String(xmlBytes, charset);
        } catch (IOException ex) {
            throw new RuntimeException("Error trying to decompress data", ex);
        }
    }

    /**
     * Метод, предназначенный для формирования сообщения Exception'a от XMLDiff.
     * @param diff Объект, содержащий diff между сравниваемыми значениями.
     * @return Текст сообщения с указанием различий.
     */
    private static String buildDiffDetails(DetailedDiff diff) {
        // The message starts with the number of differences, followed by XMLUnit's description.
        StringBuffer sb = new StringBuffer("Values has ").append(diff.getAllDifferences().size()).append(" differences:\n");
        diff.appendMessage(sb);
        return sb.toString();
    }

    private static String buildErrorMessage(String diffsText, boolean artifactsGenerated, int blobNum) {
        StringBuilder sb = new StringBuilder(diffsText);
        // The artifact index is mentioned only when artifact files were actually written.
        if (artifactsGenerated)
            sb.append("\nSee blob artifact results with index ").append(blobNum).append(" for details");
        return sb.toString();
    }

    private static class IdenticalResult implements ICompareResult {

        @Override
        public boolean isIdentical() {
            return true;
        }

        @Override
        public String describeDifference() {
            return null;
        }
    }

    private static class WasNotNullResult implements ICompareResult {

        @Override
        public boolean isIdentical() {
            return false;
        }

        @Override
        public String describeDifference() {
            return "expected: <null> but was: <not null>";
        }
    }

    private static class WasNullResult implements ICompareResult {

        @Override
        public boolean isIdentical() {
            return false;
        }

        @Override
        public String describeDifference() {
            return "expected: <not null> but was: <null>";
        }
    }
}
