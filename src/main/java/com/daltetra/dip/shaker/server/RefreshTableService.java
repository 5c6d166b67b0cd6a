/*
 * Computes, as an asynchronous future, which meanings accept the values of each column of a
 * dataset sample. getMeaningsFuture builds a MeaningsFutureThread. Its execute gets a sample from
 * getSample, either one cached in a concurrent map by dataset and selection or one read fresh. It
 * keeps the rows that pass the filter and reads the user-defined meanings inside a read
 * transaction. It then hands each column's non-empty values to computeColumnMeanings, which scores
 * the built-in patterns and then the user-defined meanings through record.
 */
package com.daltetra.dip.shaker.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetSelection;
import com.daltetra.dip.datasets.DatasetSelectionToMemTable;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.meanings.MeaningsService;
import com.daltetra.dip.meanings.model.UserDefinedMeaning;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetReadAPIUtils.SamplingParam;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.filter.FilterRequest;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

/**
 * Computes the meanings of the columns of a dataset's sample: for each column, the share of its
 * non-empty values that each meaning (built-in, or user-defined by values, mapping or pattern)
 * accepts, and the meaning chosen.
 */
@Service
public class RefreshTableService {
    static DKULogger logger = DKULogger.getLogger("dku.shaker.meanings");

    @Autowired private MeaningsService meaningsService;
    @Autowired private TransactionService transactionService;

    /** Built-in meanings, by id, in the order a tie is settled; Text accepts everything. */
    private static final Map<String, Pattern> BUILTIN = new LinkedHashMap<>();
    static {
        // Each value is trimmed and must match as a whole, so " yes " counts as Boolean and "yes
        // please" does not. Since 0 and 1 match here, a column of only 0s and 1s scores 1.0 on
        // Boolean first, and Boolean keeps the win over Integer's equal 1.0.
        BUILTIN.put("Boolean", Pattern.compile("(?i)true|false|yes|no|0|1"));
        BUILTIN.put("Integer", Pattern.compile("[+-]?\\d+"));
        // Accepts forms such as 12, -3.5, .5, 7. and 1e9. Every Integer value also matches here,
        // so an integer column ties at 1.0 and keeps Integer, which comes earlier.
        BUILTIN.put("Decimal", Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?"));
        // Accepts a yyyy-mm-dd date on its own or with a time, optional seconds and fraction, and
        // a Z or numeric offset. The digits are not range-checked.
        BUILTIN.put("Date", Pattern.compile("\\d{4}-\\d{2}-\\d{2}([T ]\\d{2}:\\d{2}(:\\d{2}(\\.\\d+)?)?(Z|[+-]\\d{2}:?\\d{2})?)?"));
        BUILTIN.put("Email", Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"));
        BUILTIN.put("URL", Pattern.compile("(?i)(https?|ftp)://\\S+"));
        // Each of the four dot-separated parts must be 0 to 255.
        BUILTIN.put("IPv4", Pattern.compile("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)"));
    }
    /**
     * Text is not in BUILTIN. Its ratio is always set to 1.0 after all others, and it is the
     * choice when nothing else qualifies.
     */
    public static final String TEXT = "Text";
    /** A meaning other than Text is chosen only if it accepts at least this share of the values. */
    static final double MIN_RATIO = 0.5;

    /** A sample in memory, kept for reuse by the same selection (allowCache) or by its id. */
    static class CachedSample {
        String id;
        /**
         * All columns of the dataset, in the same order as the row arrays; filters index rows by
         * this list.
         */
        List<String> columns;
        /**
         * Once cached, the sample is shared by later futures, and execute only reads it.
         */
        List<String[]> rows = new ArrayList<>();
    }

    /**
     * Keyed by the dataset's full name plus the selection's JSON. An entry is replaced when a new
     * sample is built for the same key and is never removed here.
     */
    private final Map<String, CachedSample> samples = new ConcurrentHashMap<>();

    public static class ColumnMeanings {
        public String column;
        public String selectedMeaning;
        /**
         * The ratios are divided by this count.
         */
        public int nbNonEmpty;
        /** Share of the non-empty values each meaning accepts. */
        public Map<String, Double> validRatios = new LinkedHashMap<>();
    }

    public static class MeaningsResponse {
        public String sampleId;
        /**
         * Rows in the whole sample, before filtering.
         */
        public int sampleRows;
        /**
         * Rows left after the filter; meanings are computed on these rows only.
         */
        public int filteredRows;
        public List<ColumnMeanings> columns = new ArrayList<>();
    }

    /**
     * execute stores the response, and getResult returns it, which is null until execute has
     * finished.
     */
    public class MeaningsFutureThread extends FutureThread<MeaningsResponse> {
        private final Dataset dataset;
        private final SerializedShakerScript script;
        private final boolean allowCache;
        private final Integer nbCols;
        private final FilterRequest filters;
        private final String requestedSampleId;
        private MeaningsResponse result;

        MeaningsFutureThread(AuthCtx authCtx, Dataset dataset, SerializedShakerScript script, boolean allowCache, Integer nbCols,
                             FilterRequest filters, String requestedSampleId) {
            super(authCtx);
            this.dataset = dataset;
            this.script = script;
            this.allowCache = allowCache;
            this.nbCols = nbCols;
            this.filters = filters;
            this.requestedSampleId = requestedSampleId;
        }

        @Override
        public FuturePayload getPayload() {
            FuturePayload p = FuturePayload.newSimple("compute-meanings", "Meanings of " + dataset.getFullName());
            p.targets.add(new FuturePayload.FuturePayloadTarget(dataset.projectKey, dataset.name, dataset.name, "DATASET"));
            return p;
        }

        @Override
        public void execute() throws Exception {
            CachedSample sample = getSample(authCtx, dataset, script, allowCache, requestedSampleId);
            // With 5 columns, nbCols 3 keeps the first three, -1 keeps none and 9 keeps all five.
            // subList is a view of the cached list, not a copy.
            List<String> columns = nbCols == null ? sample.columns : sample.columns.subList(0, Math.min(Math.max(nbCols, 0), sample.columns.size()));
            List<String[]> rows = new ArrayList<>();
            for (String[] row : sample.rows) {
                // The filter gets every sample column, not the truncated list, so it may test a
                // column whose meanings are not computed. An unknown column throws and fails the
                // run.
                if (filters == null || filters.test(sample.columns, row)) rows.add(row);
            }
            MeaningsResponse ret = new MeaningsResponse();
            ret.sampleId = sample.id;
            ret.sampleRows = sample.rows.size();
            ret.filteredRows = rows.size();
            List<UserDefinedMeaning> udms;
            // The user-defined meanings are read once per run, in a read transaction that closes
            // right after.
            try (Transaction t = transactionService.beginRead()) {
                udms = meaningsService.listUserDefinedUnsafe();
            }
            for (int c = 0; c < columns.size(); c++) {
                List<String> values = new ArrayList<>();
                for (String[] row : rows) {
                    // Null and empty cells are left out, so ratios cover non-empty values only. c
                    // can index the row arrays directly because the kept columns are a prefix.
                    if (StringUtils.isNotEmpty(row[c])) values.add(row[c]);
                }
                ret.columns.add(computeColumnMeanings(columns.get(c), values, udms));
            }
            result = ret;
        }

        @Override
        public MeaningsResponse getResult() {
            return result;
        }
    }

    /** The future that computes the meanings; the caller checked the right to read the dataset and runs it. */
    public MeaningsFutureThread getMeaningsFuture(AuthCtx authCtx, Dataset dataset, SerializedShakerScript script, boolean allowCache,
                                                  Integer nbCols, FilterRequest filters, String requestedSampleId) {
        return new MeaningsFutureThread(authCtx, dataset, script, allowCache, nbCols, filters, requestedSampleId);
    }

    static ColumnMeanings computeColumnMeanings(String column, List<String> values, List<UserDefinedMeaning> udms) {
        ColumnMeanings ret = new ColumnMeanings();
        ret.column = column;
        ret.nbNonEmpty = values.size();
        // An all-empty column keeps Text with no ratios at all, not even one for Text.
        ret.selectedMeaning = TEXT;
        if (values.isEmpty()) return ret;
        // best starts at 0, so the first meaning at or above MIN_RATIO is taken, and later ones
        // need a strictly higher ratio. On a tie the earlier meaning wins, and built-ins come
        // before user-defined ones.
        double best = 0;
        for (Map.Entry<String, Pattern> e : BUILTIN.entrySet()) {
            best = record(ret, e.getKey(), values.stream().filter(v -> e.getValue().matcher(v.trim()).matches()).count(), best);
        }
        for (UserDefinedMeaning udm : udms) {
            List<String> accepted = new ArrayList<>();
            // A values list accepts its entries' values, and a mapping accepts its source values.
            // A pattern meaning with an empty pattern, or any other type, is skipped and gets no
            // ratio.
            if (udm.type == UserDefinedMeaning.UDMType.VALUES_LIST && udm.entries != null) {
                udm.entries.forEach(en -> accepted.add(en.value));
            } else if (udm.type == UserDefinedMeaning.UDMType.VALUES_MAPPING && udm.mappings != null) {
                udm.mappings.forEach(m -> accepted.add(m.from));
            } else if (udm.type != UserDefinedMeaning.UDMType.PATTERN || StringUtils.isEmpty(udm.pattern)) {
                continue;
            }
            // A user pattern must match the whole value, which is not trimmed, unlike for the
            // built-ins. A malformed pattern makes Pattern.compile throw and fails the run.
            Pattern p = udm.type == UserDefinedMeaning.UDMType.PATTERN ? Pattern.compile(udm.pattern) : null;
            // List membership is an exact, case-sensitive comparison.
            best = record(ret, udm.id, values.stream().filter(v -> p != null ? p.matcher(v).matches() : accepted.contains(v)).count(), best);
        }
        // Text always ends with ratio 1.0, but it stays selected only if nothing else reached
        // MIN_RATIO.
        ret.validRatios.put(TEXT, 1.0);
        return ret;
    }

    private static double record(ColumnMeanings ret, String meaning, long valid, double best) {
        // For example, 3 of 4 values accepted gives 0.75; against a best of 0.6 this becomes the
        // selection and the new best. nbNonEmpty cannot be 0 here because empty columns returned
        // earlier.
        double ratio = (double) valid / ret.nbNonEmpty;
        ret.validRatios.put(meaning, ratio);
        if (ratio > best && ratio >= MIN_RATIO) {
            ret.selectedMeaning = meaning;
            return ratio;
        }
        return best;
    }

    /**
     * The sample of the script's selection: the one cached under the requested id, or (if allowCache)
     * the one cached for the same dataset and selection, or a new one read from the dataset.
     */
    CachedSample getSample(AuthCtx authCtx, Dataset dataset, SerializedShakerScript script, boolean allowCache, String requestedSampleId) throws Exception {
        // A missing sampling or selection falls back to a default selection.
        DatasetSelectionToMemTable sel = script.explorationSampling == null || script.explorationSampling.selection == null
                ? new DatasetSelectionToMemTable() : script.explorationSampling.selection;
        // Two requests share a sample only if their selection JSON is identical.
        String key = dataset.getFullName() + " " + JSON.json(sel);
        CachedSample cached = samples.get(key);
        // Without allowCache, the cached sample is reused only when its own id was requested.
        // Otherwise a fresh sample is read and replaces it under the same key with a new id.
        if (cached != null && (allowCache || cached.id.equals(requestedSampleId))) return cached;

        CachedSample sample = new CachedSample();
        // Each build gets a new random id, so a client can ask for the same sample again by that
        // id.
        sample.id = RandomStringUtils.randomAlphanumeric(12);
        // With a fixed seed, random-ratio sampling repeats its choices over the same row order.
        Random random = sel.seed == null ? new Random() : new Random(sel.seed);
        boolean selected = sel.partitionSelectionMethod == DatasetSelection.PartitionSelectionMethod.SELECTED;
        try (DatasetHandler dh = DatasetHandlerFactory.build(authCtx, dataset);
             DatasetHandler.RowReader reader = dh.read(selected ? PartitionFactory.fromPartitionSpec(dataset.partitioning, String.join(",", sel.selectedPartitions)) : null)) {
            sample.columns = new ArrayList<>(reader.columns());
            String[] row;
            // Reading stops at maxRecords kept rows unless the method is FULL or maxRecords is
            // negative. For example, maxRecords 100 with ratio 0.1 reads on until 100 rows are
            // kept or the data ends.
            while ((sel.samplingMethod == SamplingParam.Method.FULL || sel.maxRecords < 0 || sample.rows.size() < sel.maxRecords)
                    && (row = reader.next()) != null) {
                // With RANDOM_FIXED_RATIO each row is kept with probability ratio.
                if (sel.samplingMethod == SamplingParam.Method.RANDOM_FIXED_RATIO && random.nextDouble() >= sel.ratio) continue;
                sample.rows.add(row);
            }
        }
        logger.info("Built sample " + sample.id + " of " + dataset.getFullName() + ": " + sample.rows.size() + " rows");
        // The sample is stored only after the reader closed without error, so a failed read caches
        // nothing.
        samples.put(key, sample);
        return sample;
    }
}
