/*
 * Reads search settings from a key = value file, from command-line pairs or from fixed defaults
 * into a sorted map, rewrites some of them for special data types or a closed search, then turns
 * each into a typed field. Each get*Param call removes the key it reads, so the map shrinks as
 * applyParameters runs, and whatever is left at the end is printed as unknown. Two hash values are
 * taken from the map before the typed fields are read; both mix in a CRC32 of the database file
 * when it is verified. initLabileMode and initIonSeries run late because they read fields that
 * applyParameters sets first, such as the final precursor range, localizeDeltaMass and
 * labileEnabled.
 */
package unnamed;

import edu.umich.andykong.msfragger.MSFragger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

/**
 * Every field is filled by applyParameters or by the two init methods it calls; a new instance
 * re-reads everything, because parsing consumes the map.
 */
public final class SearchParams {
    /**
     * Holds 0, 1 or 2; any other value exits, and low-resolution fragment settings force it to 0.
     */
    public int deisotope;
    public double outputMaxExpect;
    public int outputReportTopN;

    public boolean deneutralloss;
    public boolean reportAlternativeProteins;
    public boolean writeCalibratedMgf;
    public boolean writeMzbinAll;
    public boolean lowResolution;
    public boolean precursorRangeWide;
    public boolean precursorRangeWideFinal;
    public boolean nonzeroOffsets;
    public boolean nonzeroOffsetsBefore;
    private boolean closedSearchFlag;
    boolean yIonsEnabled;
    boolean remainderEnabled;
    boolean allowMultipleVariableModsOnResidue;
    boolean clipNTermMet;
    boolean localizeDeltaMass;
    boolean restrictDeltaMass;
    boolean offsetAllowed;
    boolean anyLabileOrRestrict;
    boolean restrictOrRemainder;
    boolean useAllModsInFirstSearch;
    boolean overrideCharge;
    boolean labileEnabled;
    boolean writeUncalibratedMgf;
    boolean complementIonsEnabled, createReverseFragmentIndex, checkModifiedResidues;
    public boolean checkSpectralFiles;

    public int numThreads;
    int parsingTimeout;
    /**
     * After deisotoping is enabled this drops to 1, while fragmentChargeCap keeps the value from
     * max_fragment_charge.
     */
    public int maxFragmentCharge;
    public int fragmentChargeCap;
    public int numEnzymeTermini;
    /**
     * Accepts 0 or 1; the range checks treat unit 0 bounds as 1000 times coarser than unit 1
     * bounds (±3 against ±3000).
     */
    public int precursorMassUnits;
    public int precursorTrueUnits;
    int digestMinLength;
    int digestMaxLength;
    public int minimumPeaks;
    public int minMatchedFragments;
    int minMatchedFragmentsOut;
    int maxVariableModsPerPeptide;
    int variableModCombinations;
    int massDiffToVariableMod;
    int minSequenceMatches;
    int addTopNComplementary;
    /**
     * Set from group_variable; the value 2 also switches on reportAlternativeProteins.
     */
    int groupVariable = 0;
    public boolean requirePrecursor = false;
    public boolean reuseDiaFragmentPeaks = false;

    /**
     * String hash of the sorted key = value text minus the toNotWrite keys, with the database
     * checksum appended, so changing an excluded key leaves it unchanged.
     */
    int paramsHash;
    /**
     * Same as paramsHash but over every key except num_threads.
     */
    int paramsHashWithDb;
    public int fragmentMassUnits;
    public int dataType;
    public int useTopNPeaks;
    public int calibrateMass;
    int trackZeroTopN;
    public int intensityTransform;
    int minFragmentsModelling;
    public int remove_precursor_peak;

    public double precursorMassLower;
    double digestMassLower;
    double zeroBinAcceptExpect;
    double clearMzLower;
    double removePrecursorLower;
    double labileLower;
    public double precursorMassUpper;
    double digestMassUpper;
    public double precursorTrueTolerance;
    public double fragmentMassTolerance;
    double zeroBinMultExpect;
    double clearMzUpper;
    public double minimumRatio;
    double removePrecursorUpper;
    double labileUpper;
    double diagnosticIntensityFilter;
    double fragmentIndexWidth, memoryLimit;

    float[] variableModMassesArray;
    /**
     * Indexed by character code; an add_X_... key stores its mass at X, X - 32 and X + 32, the
     * same shifts the variable mod masks use for protein and peptide termini.
     */
    float[] addMassByAscii;
    float[] residueMassTable;
    /**
     * Each isotope_error entry times 1.0033548, e.g. "0/1" gives 0 and 1.0033548.
     */
    float[] isotopeErrors;
    /**
     * One entry per mass_offsets value, without isotope shifts.
     */
    public float[] mdpOffsets;
    /**
     * Parallel to precursorOffsets: the isotope part of each combined offset.
     */
    float[] isotopeOffsetDeltas;
    /**
     * Every mass offset plus every isotope shift, laid out offset-major: index i *
     * isotopeErrors.length + j.
     */
    float[] precursorOffsets;
    float[] variableModDeltas;
    /**
     * Starts at the field default 0 and only grows, so all-negative isotope lists leave it at 0.
     */
    float maxIsotopeOffset;
    /**
     * Largest absolute isotope shift, e.g. "-1/0/1" gives about 1.0033548.
     */
    float maxDeltaMass;
    float addNtermPeptide;

    float addCtermPeptide;
    float addNtermProtein;
    float addCtermProtein;
    public float hydrogenMass;
    public float ammoniaMass;

    /**
     * Both come from the two space-separated numbers of precursor_charge, e.g. "1 4" gives 1 and
     * 4.
     */
    public byte minCharge;
    public byte maxCharge;
    /**
     * Matches a whole mod value such as "79.96633 STY 3": a mass starting 79.9, one space,
     * uppercase site letters, one space and a count.
     */
    private static final Pattern phosphoModPattern = Pattern.compile("(79\\.9[0-9]*) ([A-Z]+) ([0-9]+)");

    /**
     * Keeps "decoy_prefix = value" up to the first whitespace after the value, so a '#' inside the
     * value is not mistaken for a comment.
     */
    private static final Pattern decoyPrefixPattern = Pattern.compile("decoy_prefix\\s*=\\s*\\S+");

    /**
     * Scales by 1000 and rounds up, e.g. 0.5 becomes 500 and a product of 25.5 becomes 26.
     */
    public static double ceilToMilli(double itol) {
        return Math.ceil(itol*1000.0);
    }

    /**
     * Scales by 0.001 without rounding, e.g. 500 becomes 0.5.
     */
    public static double milliToDouble(double itol) {return itol * .001;}

    /**
     * True when the window exceeds ±3 for unit 0 or ±3000 for unit 1; other unit codes never count
     * as wide.
     */
    private static boolean outOfPrecursorRange(int precursor_mass_units, double lower, double upper) {
        if (precursor_mass_units == 0 && (lower < -3 || upper > 3)) return true;
        if (precursor_mass_units == 1 && (lower < -3000 || upper > 3000)) return true;
        return false;
    }

    //check if has non zero value in mass_offsets
    private static boolean hasNonzeroOffset(String op) {
        // A list with more than one '/' entry always counts as nonzero; a single entry counts only
        // above 0.01 in absolute value, e.g. "0.005" gives false, "-0.02" and "0/79.966" give
        // true.
        String[] parts = op.trim().split("/");
        if (parts.length > 1 || Math.abs(Double.parseDouble(parts[0])) > 0.01) return true;
        else return false;
    }

    /**
     * Unit 1 tolerances compare directly with 100; any other unit is first scaled by ceilToMilli,
     * e.g. 0.4 becomes 400 and is wide, 0.02 becomes 20 and is not.
     */
    private static boolean outOfFragmentRange(int fragment_mass_units, double itol) {
        if (fragment_mass_units == 1) {
            if (itol > 100.0) {
                return true;
            } else {
                return false;
            }
        } else {
            if (SearchParams.ceilToMilli(itol) > 100.0) {
                return true;
            } else {
                return false;
            }

        }
    }

    String databaseName;
    String outputFormat;

    /**
     * Raw key to value text; get*Param removes each key it reads, so each key can be read only
     * once before later reads fall back to the default.
     */
    private final TreeMap<String, String> params;
    String enzymeName;
    String restrictDeltaMassTo;
    /**
     * Residue letters from restrict_deltamass_to, or all of 'A' to 'Z' when it is "all".
     */
    private ArrayList<Byte> allowedResidues = new ArrayList<>();
    /**
     * Set at each allowed letter and at that letter minus and plus 32, e.g. 'A' marks 33, 65 and
     * 97.
     */
    final boolean[] allowedResidueFlags = new boolean[256];

    FragmentIndexBuilder.IonType yIonType;
    /**
     * Slot per ionId, sized for the eleven names below plus two; when several remainder masses
     * share an ionId the last one written stays in the table while ionTypes keeps them all.
     */
    FragmentIndexBuilder.IonType [] ionTypeTable;
    ArrayList<FragmentIndexBuilder.IonType> ionTypes;
    ArrayList<FragmentIndexBuilder.IonType> precursorIons;
    ArrayList<FragmentIndexBuilder.IonType> nTermIons;
    ArrayList<FragmentIndexBuilder.IonType> cTermIons;
    ArrayList<FragmentIndexBuilder.IonType> nTermIonsNonLabile;
    ArrayList<FragmentIndexBuilder.IonType> cTermIonsNonLabile;
    ArrayList<FragmentIndexBuilder.IonType> glycanIons;

    /**
     * Builds ionTypes from fragment_ion_series, remainder masses and user ion definitions, then
     * sorts them into terminus lists by ionId; it needs closedSearchFlag, labileSearchMode,
     * labileEnabled and diagnosticIntensityFilter set beforehand.
     */
    private void initIonSeries() {
        // Any listed name outside these exits the program.
        ArrayList<String> supportedIonTypes = new ArrayList<>(Arrays.asList(new String [] {"a", "b", "c", "b-18", "b~", "x", "y", "z", "y-18", "y~", "Y"}));
        ionTypeTable = new FragmentIndexBuilder.IonType[supportedIonTypes.size() + 2];
        ionTypes = new ArrayList<>(supportedIonTypes.size());
        boolean remainderIonsListed = false;

        // Defaults to "b,y" when the key is absent.
        fragmentIonSeries = getStringParam("fragment_ion_series","b,y");
        // Y is accepted only with a labile mode other than OFF, and the b~ and y~ markers are only
        // stripped inside this branch; without Y they stay in the list as ordinary names.
        if (fragmentIonSeries.contains("Y")) {
            if (labileSearchMode != LabileSearchMode.OFF) {
                yIonsEnabled = true;
                yIonType = new FragmentIndexBuilder.IonType("Y");
                ionTypeTable[yIonType.ionId] = yIonType;
            } else {
                System.err.println("Y ions requested for standard (non-labile) search: not allowed.");
                System.exit(1);
            }
            // replaceAll removes every 'Y' character, e.g. "b,y,Y,b~" becomes "b,y,,b~" and then
            // "b,y,," after the markers go, which splits into b and y.
            fragmentIonSeries = fragmentIonSeries.replaceAll("Y", "");
            if (fragmentIonSeries.contains("b~") || fragmentIonSeries.contains("y~")) {
                remainderIonsListed = true;
                fragmentIonSeries = fragmentIonSeries.replaceAll("b~", "");
                fragmentIonSeries = fragmentIonSeries.replaceAll("y~", "");
            }
        }
        // Separators are ',' or ';' with optional spaces around them, and repeated separators
        // collapse. Leading ones, which stripping Y, b~ or y~ from the front leaves, are dropped.
        String[] parts = fragmentIonSeries.trim().replaceFirst("^[,;\\s]+", "").split("\\s*[,;]+\\s*");

        // Duplicates collapse and names sort, so "y,b,b" yields b then y and the order of ionTypes
        // does not follow the input.
        parts = Arrays.stream(parts).distinct().sorted().toArray(String[]::new);


        for (String ion : parts) {
            if (!supportedIonTypes.contains(ion)) {
                System.err.print(ion + "\t");
                System.err.print("ion type must be one of " + supportedIonTypes.toString() + "\n");
                System.exit(1);
            }
        }

        // Add labile ions
        if (!closedSearchFlag) { // Only for open searches
            // Remainder masses are read only for open searches; parsing drops zero values, e.g.
            // "0/150.5" keeps just 150.5.
            remainderFragmentMassesText = getStringParam("remainder_fragment_masses", "");
            remainderFragmentMasses = toList(remainderFragmentMassesText, "remainder_fragment_masses").stream()
                    .filter(mass -> mass != 0.0)
                    .collect(Collectors.toList());

            // With labile mode OFF any given remainder masses are discarded.
            if (labileSearchMode == SearchParams.LabileSearchMode.OFF && !remainderFragmentMasses.isEmpty()) { // If it is turned off, keep it that way
                remainderFragmentMassesText = "";
                remainderFragmentMasses = new ArrayList<>();
            }

            // If b~ or y~ was listed next to Y but no mass was supplied, this single default mass
            // is used.
            if (remainderFragmentMasses.isEmpty() && remainderIonsListed) {
                remainderFragmentMasses.add(203.07937);
            }
            remainderEnabled = !remainderFragmentMasses.isEmpty();

            // Each remainder mass adds a b~ and a y~ type, so two masses add four entries to
            // ionTypes.
            if (remainderEnabled) {
                for (double remainderMass : remainderFragmentMasses) {
                    final FragmentIndexBuilder.IonType labBType = new FragmentIndexBuilder.IonType("b~", remainderMass);
                    final FragmentIndexBuilder.IonType labYType = new FragmentIndexBuilder.IonType("y~", remainderMass);
                    ionTypeTable[labBType.ionId] = labBType;
                    ionTypes.add(labBType);
                    ionTypeTable[labYType.ionId] = labYType;
                    ionTypes.add(labYType);
                }

            }
        }
        // add basic supported ions

        for (final String ion : parts) {
            final FragmentIndexBuilder.IonType ionType = new FragmentIndexBuilder.IonType(ion);
            ionTypeTable[ionType.ionId] = ionType;
            ionTypes.add(ionType);
        }
        // Entries are separated by ';' and each must split on single spaces into exactly three
        // parts, e.g. "myion N 10.5"; anything else throws.
        ionSeriesDefinitions = getStringParam("ion_series_definitions", "");
        ArrayList<FragmentIndexBuilder.IonType> ionSeriesUserDefinedDefines = new ArrayList<>();
        if (!ionSeriesDefinitions.isEmpty()) {
            String[] ion_definitions = ionSeriesDefinitions.split(";");
            for (String def : ion_definitions) {
                String[] ion_parts = def.trim().split(" ");
                if (ion_parts.length != 3) {
                    throw new RuntimeException("each user defined ion should be in the format 'ion_name N/C offset'");
                }
                boolean isBIon;
                // The terminus letter is case-insensitive; N gives an N-terminal ion and C a
                // C-terminal one.
                if (ion_parts[1].equalsIgnoreCase("n")) {
                    isBIon = true;
                } else if (ion_parts[1].equalsIgnoreCase("c")) {
                    isBIon = false;
                } else {
                    throw new RuntimeException("ion type must be N or C");
                }

                ionSeriesUserDefinedDefines.add(new FragmentIndexBuilder.IonType(ion_parts[0], Double.parseDouble(ion_parts[2]), isBIon));
            }
        }
        // User ions go after remainder and standard ions in ionTypes.
        ionTypes.addAll(ionSeriesUserDefinedDefines);

        precursorIons = new ArrayList<>();
        glycanIons = new ArrayList<>();
        nTermIons = new ArrayList<>();
        nTermIonsNonLabile = new ArrayList<>();
        cTermIons = new ArrayList<>();
        cTermIonsNonLabile = new ArrayList<>();

        // Groups types by ionId; some ids join the NonLabile lists only when labile search is off,
        // and ids outside the cases join no list here.
        for (FragmentIndexBuilder.IonType t : ionTypes) {
            switch (t.ionId) {
                case 0:
                case 2:
                    nTermIons.add(t);
                    nTermIonsNonLabile.add(t);
                    break;
                case 1:
                case 3:
                    nTermIons.add(t);
                    if (!labileEnabled) {
                        nTermIonsNonLabile.add(t);
                    }
                    break;
                case 4:
                    precursorIons.add(t);
                    break;
                case 5:
                case 7:
                    cTermIons.add(t);
                    cTermIonsNonLabile.add(t);
                    break;
                case 6:
                case 8:
                    cTermIons.add(t);
                    if (!labileEnabled) {
                        cTermIonsNonLabile.add(t);
                    }
                    break;
                case 9:
                    glycanIons.add(t);
                    break;
            }
        }

        // User ions join the terminus lists by their own N or C flag and also get an ionTypeTable
        // slot.
        for (FragmentIndexBuilder.IonType customIonType: ionSeriesUserDefinedDefines) {
            if (customIonType.isBIon) {
                nTermIons.add(customIonType);
                nTermIonsNonLabile.add(customIonType);
            } else {
                cTermIons.add(customIonType);
                cTermIonsNonLabile.add(customIonType);
            }
            ionTypeTable[customIonType.ionId] = customIonType;

        }

        // Parsed as a '/' list; with no usable value Y ions are switched off even if requested.
        String yTypeText = getStringParam("Y_type_masses", "");
        yTypeMassesText = yTypeText;
        ArrayList<Double> tempList = toList(yTypeText, "Y_type_masses");
        yTypeMasses = tempList.stream().mapToDouble(Double::doubleValue).toArray();
        if (yTypeMasses.length == 0 && yIonsEnabled) {
            yIonsEnabled = false;
            System.out.println("No valid (positive number) values for Y ions parsed from input. Y ions disabled");
        }

        String diagnosticFragmentsTxt = getStringParam("diagnostic_fragments", "");
        tempList = toList(diagnosticFragmentsTxt, "diagnostic_fragments");
        diagnosticFragmentsText = diagnosticFragmentsTxt;
        diagnosticFragments = tempList.stream().mapToDouble(Double::doubleValue).toArray();
        // An intensity filter with no diagnostic masses is reset to 0.
        if (diagnosticFragments.length == 0 && diagnosticIntensityFilter > 0) {
            System.out.println("No valid diagnostic fragments parsed from input. Diagnostic fragment checking disabled");
            diagnosticIntensityFilter = 0.0;
        }

    }

    // Parses a '/'-separated list of numbers, skipping invalid entries
    private static ArrayList<Double> toList(String text, String paramName) {
        // Splits on '/', skips blank pieces and warns on unparsable ones, e.g. "1.5//x/2" gives
        // 1.5 and 2.0 plus one warning for "x"; Double.parseDouble itself ignores surrounding
        // whitespace.
        String[] parts = text.split("/");
        ArrayList<Double> values = new ArrayList<>(parts.length);
        for (String part : parts) {
            if (!part.trim().isEmpty()) {
                try {
                    values.add(Double.parseDouble(part));
                } catch (NumberFormatException e) {
                    System.err.printf("Invalid string '%s' provided to %s was ignored\n", part, paramName);
                }
            }
        }
        return values;
    }

    /**
     * Raw text of fragment_ion_series after Y and marker stripping, and of ion_series_definitions.
     */
    String fragmentIonSeries, ionSeriesDefinitions;

    String excludedScanListFile;
    /**
     * Trimmed non-blank lines of excluded_scan_list_file; duplicates collapse in the set.
     */
    Set<String> excludedScanIds = new HashSet<>();

    public String decoyPrefixValue = null;
    String paramsHashText;
    String tempLocation;
    String massOffsetsText;
    String isotopeErrorText;
    String removePrecursorRangeText;
    /**
     * One row per "(low, high)" pair from delta_mass_exclude_ranges, holding low and high.
     */
    private float[][] deltaMassExcludeBounds;
    /**
     * variable_mod_ key to its raw value, filled only for non-empty values.
     */
    TreeMap<String, String> variableMods = new TreeMap<>();
    /**
     * Keyed by mass text plus site text, e.g. "15.99490M", so two mods with the same pair share
     * one entry.
     */
    TreeMap<String, Float> variableModMasses = new TreeMap<>();
    /**
     * Site text as ASCII bytes, indexed in the same TreeMap order as variableModDeltas.
     */
    byte[][] variableModResidues;
    /**
     * Every add_ key and value, plus the four terminal additions written back after their keys
     * were consumed.
     */
    TreeMap<String, String> addMassEntries = new TreeMap<>();
    private List<Double> remainderFragmentMasses;
    String remainderFragmentMassesText;
    double diagnosticFragments[];
    double yTypeMasses[];
    String yTypeMassesText;
    String diagnosticFragmentsText;
    /**
     * One 256-entry mask per variable mod; a nonzero byte at letter plus location offset marks a
     * site.
     */
    ArrayList<byte[]> modMaskList;
    /**
     * Per mod, bits 1, 2, 4 and 8 for a '^' at protein N, protein C, peptide N and peptide C
     * terminus.
     */
    int[] variableModTermFlags;
    /**
     * Per mod maximum count, default 3 and at most 7.
     */
    int [] variableModMaxCounts;
    public PrecursorMassMode precursorMassModeSetting;

    /**
     * Fixed activation names; activation_types entries are matched to these names
     * case-insensitively.
     */
    public enum ActivationType {
        UNKNOWN("UNKNOWN"),
        HCD("HCD"),
        ETD("ETD"),
        CID("CID"),
        ECD("ECD");

        final String label;

        /**
         * Returns a copy of the constants in declaration order.
         */
        public static ActivationType[] valuesArray() {
            return values().clone();
        }

        ActivationType(String s) {
            label = s;
        }
    }
    /**
     * One digestion rule: residues to cut at, residues that block a cut, missed cleavages allowed,
     * and whether the cut is on the C side.
     */
    static final class EnzymeSpec {
        final String cutSites;
        final String noCutSites;
        final int missedCleavages;
        final boolean cTerm;

        EnzymeSpec(String cut, String noCut, int missedCleavages, boolean c_term) {
            this.cutSites = cut;
            this.noCutSites = noCut;
            this.missedCleavages = missedCleavages;
            this.cTerm = c_term;
        }
    }
    public ArrayList<ActivationType> activationFilters;
    String activationTypesText;
    final ArrayList<EnzymeSpec> enzymes = new ArrayList<>();

    /**
     * Order matters: applyParameters uses valuesArray()[1], SELECTED, as the default.
     */
    public enum PrecursorMassMode {ISOLATED, SELECTED, CORRECTED;
        public static PrecursorMassMode[] valuesArray() {
            return values().clone();
        }
    }

    Path outputPath;
    /**
     * OFF comes first and is the default taken from valuesArray()[0].
     */
    public enum LabileSearchMode {
        OFF, NGLYCAN, LABILE;
        public static LabileSearchMode[] valuesArray() {
            return values().clone();
        }
    }
    /**
     * Keys whose defaults are applied without the "not supplied" message.
     */
    private static final Set<String> quietParams = new HashSet<>(Arrays.asList (
            "output_location",
            "parsing_timeout",
            "temp_location",
            "excluded_scan_list_file",
            "add_Nterm_peptide",
            "add_Cterm_peptide",
            "add_Nterm_protein",
            "add_Cterm_protein",
            "check_spectral_files",
            "write_uncalibrated_mgf"
    ));
    /**
     * Lets the file constructor rethrow any Throwable, checked ones included, without wrapping or
     * declaring it.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    LabileSearchMode labileSearchMode;

    /**
     * Reads one key = value pair per line, then applies them with database verification; noSplit
     * selects the closed-search rewrites.
     */
    public SearchParams(final String file, boolean noSplit) {
        try {
            params = new TreeMap<>();
            params.put("MSFragger.build", "MSFragger-3.8");

            final BufferedReader br = new BufferedReader(new FileReader(file));
            String line, key;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                // Only lines containing '#' are cut; a decoy_prefix line keeps its first value
                // token instead of being cut at the first '#'.
                if (line.contains("#")) {
                    if (line.startsWith("decoy_prefix")) {
                        Matcher m = decoyPrefixPattern.matcher(line);
                        if (m.find()) {
                            line = m.group();
                        }
                    } else {
                        // Everything from the first '#' is dropped, so a value cannot contain '#'
                        // except on decoy_prefix lines.
                        line = line.substring(0, line.indexOf("#")).trim();
                    }
                }
                if (line.isEmpty()) continue;
                int ind;
                // The key is the trimmed text before the first '='; a line starting with '=' or
                // without one exits, and the value keeps any further '=' signs.
                if ((ind = line.indexOf("=")) > 0) {
                    key = line.substring(0, ind).trim();
                    // A repeated key exits rather than letting the later value win.
                    if (params.containsKey(key)) {
                        System.err.println("There are multiple entries for the parameter \"" + key + "\".");
                        System.exit(1);
                    }
                    params.put(key, line.substring(ind+1).trim());
                } else {
                    System.err.println("There is no = sign in the parameter \"" + line + "\".");
                    System.exit(1);
                }
            }

            br.close();
            applyParameters(noSplit, true);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Expects "--key value" pairs; tokens not starting with "--" are skipped, and the token after
     * a key is always taken as its value.
     */
    public SearchParams(String[] args, boolean noSplit) {
        // This is a command line param parsing method
        params = new TreeMap<>();
        // default parameters
        params.put("MSFragger.build", "MSFragger-3.8");
        // These three defaults may be overridden once on the command line without tripping the
        // duplicate check; any other repeated key exits.
        params.put("add_C_cysteine", "57.021464");
        params.put("variable_mod_01", "15.99490 M 3");
        params.put("variable_mod_02", "42.01060 [^ 3");

        String key;
        for (int i = 0; i < args.length; i++) {
            if (!args[i].trim().startsWith("--")) continue;
            key = args[i].trim().substring(2);
            if (!(key.contentEquals("variable_mod_01") ||
                    key.contentEquals("variable_mod_02") ||
                    key.contentEquals("add_C_cysteine")) &&
                    params.containsKey(key))
            {
                System.err.println("There are multiple entries for the parameter \"" + key + "\".");
                System.exit(1);
            }
            // For these keys underscores become spaces, so "--precursor_charge 2_4" stores "2 4".
            if (key.startsWith("variable_mod_") || key.contentEquals("precursor_charge")
                    || key.contentEquals("digest_mass_range") || key.contentEquals("clear_mz_range")
                    || key.contentEquals("ion_series_definitions")) {
                params.put(key, args[++i].trim().replaceAll("_", " "));
            } else {
                params.put(key, args[++i].trim());
            }
        }
        applyParameters(noSplit, true);
    }

    /**
     * Builds settings from defaults plus the two given values, with calibration off, open-search
     * rules and no database check.
     */
    public SearchParams(String topN, String trackZeroTopN) {
        params = new TreeMap<>();
        // default parameters
        params.put("MSFragger.build", "MSFragger-3.8");
        params.put("add_C_cysteine", "57.021464");
        params.put("variable_mod_01", "15.99490 M 3");
        params.put("variable_mod_02", "42.01060 [^ 3");

        params.put("output_report_topN", topN);
        params.put("track_zero_topN", trackZeroTopN);
        params.put("calibrate_mass", "0");
        applyParameters(false, false);
    }

    /**
     * Rewrites the raw map for data_type and closed searches, hashes it, then reads each typed
     * field, consuming keys; later steps depend on fields set by earlier ones.
     */
    private void applyParameters(boolean noSplit, boolean verifyDatabase) {
        this.closedSearchFlag = noSplit;

        this.dataType = getIntParam("data_type", 0);
        // Outside closed searches a pin output format forces report_alternative_proteins to 1.
        if (!noSplit && params.getOrDefault("output_format", "pepxml").toLowerCase().contains("pin") &&
                Integer.parseInt(params.getOrDefault("report_alternative_proteins", "0")) == 0) {
            System.out.println("output_format = " + params.getOrDefault("output_format", "pepxml") + " but report_alternative_proteins = 0. Change report_alternative_proteins to 1.");
            params.put("report_alternative_proteins", "1");
        }
        // For data_type above 0 these keys are forced to compatible values before anything reads
        // them, each change announced on standard output.
        if (this.dataType > 0) {
            if (Integer.parseInt(params.getOrDefault("report_alternative_proteins", "0")) == 0) {
                System.out.println("data_type > 0 and report_alternative_proteins = 0. Change report_alternative_proteins to 1.");
                params.put("report_alternative_proteins", "1");
            }
            if (Integer.parseInt(params.getOrDefault("localize_delta_mass", "0")) == 1) {
                System.out.println("data_type > 0 and localize_delta_mass = 1. Change localize_delta_mass to 0.");
                params.put("localize_delta_mass", "0");
            }
            if (!params.getOrDefault("labile_search_mode", "off").trim().contentEquals("off")) {
                System.out.println("data_type > 0 and labile_search_mode is not off. Change labile_search_mode to off.");
                params.put("labile_search_mode", "off");
            }
            if (!params.getOrDefault("restrict_deltamass_to", "all").trim().toLowerCase().contentEquals("all")) {
                System.out.println("data_type > 0 and restrict_deltamass_to is not all. Change restrict_deltamass_to to all.");
                params.put("restrict_deltamass_to", "all");
            }
            if (Integer.parseInt(params.getOrDefault("write_calibrated_mgf", "0")) == 2) {
                System.out.println("data_type > 0 and write_calibrated_mgf == 2. Change write_calibrated_mgf to 1.");
                params.put("write_calibrated_mgf", "1");
            }
            if (Integer.parseInt(params.getOrDefault("write_mzbin_all", "0")) == 1) {
                System.out.println("data_type > 0 and write_mzbin_all == 1. Change write_mzbin_all to 0.");
                params.put("write_mzbin_all", "0");
            }
            if (Integer.parseInt(params.getOrDefault("calibrate_mass", "0")) > 1) {
                System.out.println("data_type > 0 and calibrate_mass > 1. Change calibrate_mass to 1.");
                params.put("calibrate_mass", "1");
            }
            if (Integer.parseInt(params.getOrDefault("mass_diff_to_variable_mod", "0")) > 0) {
                System.out.println("data_type > 0 and mass_diff_to_variable_mod > 0. Change mass_diff_to_variable_mod to 0.");
                params.put("mass_diff_to_variable_mod", "0");
            }
            // Only lists with more than one value are reset; a single value such as "1" is kept.
            if (params.getOrDefault("isotope_error", "0").trim().split("/").length > 1) {
                System.out.println("data_type > 0 and isotope_error != 0. Change isotope_error to 0.");
                params.put("isotope_error", "0");
            }
            if (params.getOrDefault("mass_offsets", "0").trim().split("/").length > 1) {
                System.out.println("data_type > 0 and mass_offsets != 0. Change mass_offsets to 0.");
                params.put("mass_offsets", "0");
            }
            // Raises use_topN_peaks to at least 300, e.g. the default 150 becomes 300.
            if (Integer.parseInt(params.getOrDefault("use_topN_peaks", "150")) < 300) {
                System.out.println("data_type > 0 and use_topN_peaks < 300. Change use_topN_peaks to 300.");
                params.put("use_topN_peaks", "300");
            }
            if (Float.parseFloat(params.getOrDefault("minimum_ratio", "0.01")) > 0) {
                System.out.println("data_type > 0 and minimum_ratio > 0. Change minimum_ratio to 0.");
                params.put("minimum_ratio", "0");
            }

            // For data_type 1 with unit 1 the window is clamped to at most ±10 and the true
            // tolerance set to 10; any other unit is replaced outright by unit 1 and ±10.
            if (this.dataType == 1) {
                if (params.getOrDefault("precursor_mass_units", "1").contentEquals("1")) {
                    if (Float.parseFloat(params.getOrDefault("precursor_mass_lower", "-20")) < -10) {
                        System.out.println("data_type > 0 and precursor_mass_lower < -10. Change precursor_mass_lower to -10.");
                        params.put("precursor_mass_lower", "-10");
                        params.put("precursor_true_units", "1");
                        params.put("precursor_true_tolerance", "10");
                    }
                    if (Float.parseFloat(params.getOrDefault("precursor_mass_upper", "20")) > 10) {
                        System.out.println("data_type > 0 and precursor_mass_upper > 10. Change precursor_mass_upper to 10.");
                        params.put("precursor_mass_upper", "10");
                        params.put("precursor_true_units", "1");
                        params.put("precursor_true_tolerance", "10");
                    }
                } else {
                    System.out.println("data_type > 0 and precursor_mass_units = 0. Change precursor_mass_units to 1, precursor_mass_lower to -10, and precursor_mass_upper to 10.");
                    params.put("precursor_mass_units", "1");
                    params.put("precursor_mass_lower", "-10");
                    params.put("precursor_mass_upper", "10");
                    params.put("precursor_true_units", "1");
                    params.put("precursor_true_tolerance", "10");
                }
            }
            if (params.getOrDefault("intensity_transform", "0").contentEquals("0")) {
                System.out.println("data_type > 0 and intensity_transform == 0. Change intensity_transform to 1.");
                params.put("intensity_transform", "1");
            }
        }

        // Taken before the closed-search branch resets mass_offsets, so nonzeroOffsetsBefore sees
        // what was asked for.
        String oriMassOffsets = params.getOrDefault("mass_offsets", "0");

        // Closed-search rewrites: no delta-mass localization, offsets, restriction or labile ions,
        // and tighter enzyme, mod and output limits.
        if (noSplit) { // closed search
            params.put("localize_delta_mass", "0");

            params.put("mass_offsets", "0");
            params.put("restrict_deltamass_to", "all");
            params.put("labile_search_mode", "off");
            if (params.containsKey("fragment_ion_series")) {
                params.put("fragment_ion_series", params.get("fragment_ion_series").replaceAll("b~", "")
                        .replaceAll("y~", "")
                        .replaceAll("Y", ""));
            }
            params.put("mass_diff_to_variable_mod", "0");

            // Absent keys are filled with 2 as well; since only one set of cleavage keys is read,
            // the others are removed explicitly near the end.
            if (!params.containsKey("allowed_missed_cleavage") || Integer.parseInt(params.get("allowed_missed_cleavage")) > 2) {
                params.put("allowed_missed_cleavage", "2");
            }
            if (!params.containsKey("allowed_missed_cleavage_1") || Integer.parseInt(params.get("allowed_missed_cleavage_1")) > 2) {
                params.put("allowed_missed_cleavage_1", "2");
            }
            if (!params.containsKey("allowed_missed_cleavage_2") || Integer.parseInt(params.get("allowed_missed_cleavage_2")) > 2) {
                params.put("allowed_missed_cleavage_2", "2");
            }
            params.put("allow_multiple_variable_mods_on_residue", "0");
            params.put("max_variable_mods_per_peptide", "3");
            params.put("max_variable_mods_combinations", "5000");

            params.put("output_report_topN", "1");
            params.put("report_alternative_proteins", "0");

            // Nonspecific digestion narrows lengths to within 8 to 15, e.g. defaults 7 and 25
            // become 8 and 15, and drops isotope errors; otherwise isotope errors become "0/1".
            if (params.getOrDefault("num_enzyme_termini", "2").contentEquals("0")) {
                final int minLen = params.containsKey("digest_min_length") ? Integer.parseInt(params.get("digest_min_length")) : 7;
                final int maxLen = params.containsKey("digest_max_length") ? Integer.parseInt(params.get("digest_max_length")) : 25;
                params.put("digest_min_length", String.valueOf(Math.max(8, minLen)));
                params.put("digest_max_length", String.valueOf(Math.min(15, maxLen)));
                params.put("isotope_error", "0");
            } else {
                params.put("isotope_error", "0/1");
            }
            // Semi-specific digestion is turned into fully specific for the closed search.
            if (params.getOrDefault("num_enzyme_termini", "2").contentEquals("1")) {
                params.put("num_enzyme_termini", "2");
            }

            params.put("override_charge", "0");
            params.put("track_zero_topN", "0");
            params.put("add_topN_complementary", "0");

            // Unless use_all_mods_in_first_search is 1, variable mods are filtered by the leading
            // mass text of their value.
            if (!params.containsKey("use_all_mods_in_first_search") || Integer.parseInt(params.get("use_all_mods_in_first_search")) == 0) {
                Set<String> keys2remove = new HashSet<>();
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (entry.getKey().startsWith("variable_mod_")) {
                        // With data_type above 0 or nonspecific digestion only the listed mass
                        // prefixes survive; otherwise 79.9 and 42.0 also survive, 15.9 survives
                        // when the value contains M, and any value containing C survives.
                        if (this.dataType > 0 || (params.containsKey("num_enzyme_termini") && params.get("num_enzyme_termini").contentEquals("0"))) {
                            if ((!entry.getValue().startsWith("3.9")) && (!entry.getValue().startsWith("4.0")) && (!entry.getValue().startsWith("6.0")) &&
                                    (!entry.getValue().startsWith("8.0")) && (!entry.getValue().startsWith("10.0"))  && (!entry.getValue().startsWith("144.0"))  && (!entry.getValue().startsWith("144.1")) &&
                                    (!entry.getValue().startsWith("304.1"))  && (!entry.getValue().startsWith("304.2"))  && (!entry.getValue().startsWith("225.1"))  && (!entry.getValue().startsWith("229.1")) &&
                                    (!entry.getValue().startsWith("304.1"))  && (!entry.getValue().startsWith("304.2"))  && (!entry.getValue().startsWith("324.2"))  && (!entry.getValue().startsWith("329.2") && (
                                            !entry.getValue().startsWith("224.1")))) {
                                keys2remove.add(entry.getKey());
                            }
                        } else {
                            if ((!entry.getValue().startsWith("79.9")) && (!entry.getValue().startsWith("42.0")) && (!entry.getValue().startsWith("3.9")) && (!entry.getValue().startsWith("4.0"))
                                    && (!entry.getValue().startsWith("6.0")) && (!entry.getValue().startsWith("8.0")) && (!entry.getValue().startsWith("10.0"))
                                    && (!entry.getValue().startsWith("144.0"))  && (!entry.getValue().startsWith("144.1"))&& (!entry.getValue().startsWith("304.1"))  && (!entry.getValue().startsWith("304.2"))
                                    && (!entry.getValue().startsWith("225.1"))  && (!entry.getValue().startsWith("229.1")) && (!entry.getValue().startsWith("304.1"))  && (!entry.getValue().startsWith("304.2"))
                                    && (!entry.getValue().startsWith("324.2"))  && (!entry.getValue().startsWith("329.2") && (
                                    !entry.getValue().startsWith("224.1"))) && (!entry.getValue().startsWith("15.9") || !entry.getValue().contains("M"))
                                    && (!entry.getValue().contains("C"))
                            ) {
                                keys2remove.add(entry.getKey());
                            }
                        }
                    }
                }
                // Keys are gathered first and removed after the loop, since removing while
                // iterating entrySet would fail.
                for (String key : keys2remove) params.remove(key);
                // Caps the count of mods matching phosphoModPattern at 2, e.g. "79.96633 STY 3"
                // becomes "79.96633 STY 2"; put only replaces existing values, so the iteration
                // stays valid.
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (entry.getKey().startsWith("variable_mod_")) {
                        Matcher match;
                        if ((match = phosphoModPattern.matcher(entry.getValue())).matches()) {
                            params.put(entry.getKey(),
                                    match.group(1) + " " + match.group(2) + " " + Math.min(2, Integer.parseInt(match.group(3))));
                        }
                    }
                }
            }

            // data_type above 0 in a closed search also fixes isotope error, peak count and charge
            // range.
            if (this.dataType > 0) {
                params.put("isotope_error", "0");
                params.put("use_topN_peaks", "200");
                params.put("precursor_charge", "2 3");
            }
        }

        // parameters left out of the hash text
        ArrayList<String> toRemove = new ArrayList<>();
        // Changing any of these keys leaves paramsHash unchanged; apart from num_threads they
        // still feed paramsHashWithDb.
        HashSet<String> toNotWrite = new HashSet<>();

        StringBuilder data = new StringBuilder();
        toNotWrite.add("num_threads");
        toNotWrite.add("parsing_timeout");
        toNotWrite.add("output_file_extension");
        toNotWrite.add("precursor_mass_lower");
        toNotWrite.add("precursor_mass_upper");
        toNotWrite.add("precursor_mass_units");
        toNotWrite.add("data_type");
        toNotWrite.add("fragment_mass_tolerance");
        toNotWrite.add("fragment_mass_units");

        toNotWrite.add("report_alternative_proteins");
        toNotWrite.add("isotope_error");
        toNotWrite.add("mass_offsets");
        toNotWrite.add("output_format");
        toNotWrite.add("output_report_topN");
        toNotWrite.add("output_max_expect");

        toNotWrite.add("deltamass_allowed_residues");
        toNotWrite.add("precursor_charge");
        toNotWrite.add("override_charge");
        toNotWrite.add("max_fragment_charge");
        toNotWrite.add("track_zero_topN");
        toNotWrite.add("precursor_true_tolerance");
        toNotWrite.add("precursor_true_units");
        toNotWrite.add("zero_bin_accept_expect");
        toNotWrite.add("zero_bin_mult_expect");
        toNotWrite.add("minimum_peaks");
        toNotWrite.add("use_topN_peaks");
        toNotWrite.add("min_matched_fragments");
        toNotWrite.add("min_fragments_modelling");
        toNotWrite.add("minimum_ratio");
        toNotWrite.add("clear_mz_range");

        toNotWrite.add("add_topN_complementary");
        toNotWrite.add("localize_delta_mass");
        toNotWrite.add("delta_mass_exclude_ranges");

        toNotWrite.add("output_location");
        toNotWrite.add("temp_location");

        toNotWrite.add("precursor_mass_mode");
        toNotWrite.add("fragment_ion_series");
        toNotWrite.add("ion_series_definitions");
        toNotWrite.add("calibrate_mass");
        toNotWrite.add("write_calibrated_mgf");
        toNotWrite.add("write_calibrated_mzml");
        toNotWrite.add("write_uncalibrated_mgf");
        toNotWrite.add("write_mzbin_all");

        toNotWrite.add("excluded_scan_list_file");

        toNotWrite.add("deisotope");
        toNotWrite.add("deneutralloss");
        toNotWrite.add("Y_type");
        toNotWrite.add("intensity_transform");
        toNotWrite.add("remove_precursor_peak");
        toNotWrite.add("remove_precursor_range");
        toNotWrite.add("mass_diff_to_variable_mod");
        toNotWrite.add("diagnostic_intensity_filter");
        toNotWrite.add("diagnostic_fragments");
        toNotWrite.add("Y_type_masses");
        toNotWrite.add("remainder_fragment_masses");
        toNotWrite.add("labile_score_all_reg_ions");
        toNotWrite.add("min_sequence_matches");

        toNotWrite.add("check_spectral_files");
        toNotWrite.add("activation_types");

        toNotWrite.add("group_variable");
        toNotWrite.add("require_precursor");
        toNotWrite.add("reuse_dia_fragment_peaks");
        // TreeMap iterates keys in sorted order, so the hash text does not depend on input order.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (!toNotWrite.contains (entry.getKey()))
                data.append(entry.getKey()).append(" = ").append(entry.getValue()).append("\n");
        }

        this.databaseName = getStringParam("database_name", "");

        String checksum = "";
        // Only the two-string constructor passes false, in which case the checksum stays empty and
        // nothing is read from disk.
        if (verifyDatabase) {
            System.out.println("Checking database...");
            if (!new File(this.databaseName).exists()) {
                System.err.printf(Locale.US, "Database %s does not exist.%n", this.databaseName);
                System.exit(1);
            } else if (!new File(this.databaseName).isFile()) {
                System.err.printf(Locale.US, "Database %s is not a file.%n", this.databaseName);
                System.exit(1);
            } else {
                CRC32 crc32 = new CRC32();
                // The whole file is read byte by byte only to feed the CRC32, so its contents
                // change both hashes.
                try (CheckedInputStream in =
                             new CheckedInputStream(new BufferedInputStream(Files.newInputStream(Paths.get(this.databaseName))), crc32)) {
                    //noinspection StatementWithEmptyBody
                    while (in.read() != -1) {
                        // Just reading it
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                checksum = String.valueOf(crc32.getValue());
            }
        }
        data.append(checksum);
        paramsHashText = data.toString();
        // String.hashCode gives a 32-bit value; equal texts always give equal hashes.
        paramsHash = paramsHashText.hashCode();

        // Second text over all keys but num_threads, so every setting and the database change
        // paramsHashWithDb.
        data = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (!entry.getKey().equals("num_threads")) {
                data.append(entry.getKey()).append(" = ").append(entry.getValue()).append("\n");
            }
        }
        data.append(checksum);
        paramsHashWithDb = data.toString().hashCode();

        // The build entry feeds both hashes above and is removed at the end so it is not reported
        // as unknown.
        toRemove.add("MSFragger.build");

        this.checkSpectralFiles = (getIntParam("check_spectral_files",1) == 1);

        this.hydrogenMass = 1.007825f;
        this.ammoniaMass = 17.002739f;

        // Arrays.copyOf gives this instance its own mass table array.
        this.residueMassTable = Arrays.copyOf(AminoAcidMasses.residueMasses, AminoAcidMasses.residueMasses.length);

        // 0, the default, means one thread per available processor.
        this.numThreads = getIntParam("num_threads", 0);
        if (numThreads == 0) {
            numThreads = Runtime.getRuntime().availableProcessors();
        }

        this.parsingTimeout = getIntParam("parsing_timeout", 120);

        this.numEnzymeTermini = getIntParam("num_enzyme_termini", 2);

        this.enzymeName = "";
        // Checks enzyme slots 1 and 2 only.
        for (int i = 1; i < 3; ++i) {
            if (params.containsKey("search_enzyme_cut_" + i)) {
                final String sense = getStringParam("search_enzyme_sense_" + i, "C");
                if (!sense.equalsIgnoreCase("C") && !sense.equalsIgnoreCase("N")) {
                    System.err.printf("search_enzyme_sense is invalid, '%s', must be N or C.%n", sense);
                    System.exit(1);
                }
                final boolean isCsense = sense.equalsIgnoreCase("C");
                final EnzymeSpec spec = new EnzymeSpec(
                        getStringParam("search_enzyme_cut_" + i, ""),
                        getStringParam("search_enzyme_nocut_" + i, ""),
                        getIntParam("allowed_missed_cleavage_" + i, 2),
                        isCsense);
                // An empty cut string skips the slot; with two usable slots the name becomes
                // "nonspecific".
                if (!spec.cutSites.isEmpty()) {
                    enzymes.add(spec);
                    if (enzymeName.isEmpty()) {
                        enzymeName = getStringParam("search_enzyme_name_" + i, "stricttrypsin");
                    } else {
                        enzymeName = "nonspecific";
                    }
                }
            }
        }
        // With no usable numbered slot the unnumbered keys define one C-side enzyme, defaulting to
        // cuts after K and R.
        if (enzymes.isEmpty()) {
            enzymes.add(new EnzymeSpec(
                    getStringParam("search_enzyme_cutafter", "KR"),
                    getStringParam("search_enzyme_butnotafter", ""),
                    getIntParam("allowed_missed_cleavage", 2),
                    true));
            enzymeName = getStringParam("search_enzyme_name", "stricttrypsin");
        }

        this.digestMinLength = getIntParam("digest_min_length", 7);
        this.digestMaxLength = getIntParam("digest_max_length", 50);
        if (this.digestMaxLength > 120) {
            System.err.println("digest_max_length cannot extend beyond 120");
            System.exit(1);
        }
        // Split on single spaces; two values such as "500.0 5000.0" give the digest mass bounds.
        final String range = getStringParam("digest_mass_range", "500.0 5000.0");
        this.digestMassLower = Double.parseDouble(range.split(" ")[0]);
        this.digestMassUpper = Double.parseDouble(range.split(" ")[1]);

        // Complement ions follow localization.
        this.localizeDeltaMass = (getIntParam("localize_delta_mass", 0) == 1);
        this.complementIonsEnabled = this.localizeDeltaMass;
        // Localization requires a non-empty exclude range text, default "(-1.5, 3.5)".
        this.deltaMassExcludeRanges = getStringParam("delta_mass_exclude_ranges", "(-1.5, 3.5)");
        if (this.localizeDeltaMass) {
            if (this.deltaMassExcludeRanges.equals("")) {
                System.err.println("Missing delta_mass_exclude_ranges.");
                System.exit(1);
            }
        }

        this.precursorTrueTolerance = getDoubleParam("precursor_true_tolerance", 20.0);
        this.precursorTrueUnits = getIntParam("precursor_true_units", 1);
        this.precursorMassLower = getDoubleParam("precursor_mass_lower", -20.0);
        this.precursorMassUpper = getDoubleParam("precursor_mass_upper", 20.0);
        this.precursorMassUnits = getIntParam("precursor_mass_units", 1);

        // Bounds within 1E-4 of each other exit.
        if (Math.abs(precursorMassLower - precursorMassUpper) < 1E-4) {
            System.err.println("precursor_mass_lower and precursor_mass_upper have the same value.");
            System.exit(1);
        }

        // Computed on the bounds before the closed-search rewrite below, unlike
        // precursorRangeWideFinal.
        this.precursorRangeWide = outOfPrecursorRange(this.precursorMassUnits,this.precursorMassLower,this.precursorMassUpper);
        this.nonzeroOffsetsBefore = hasNonzeroOffset(oriMassOffsets);

        this.fragmentMassTolerance = getDoubleParam("fragment_mass_tolerance", 20.0);
        this.fragmentMassUnits = getIntParam("fragment_mass_units", 1);

        // Closed searches move unit 0 tolerances to unit 1 via ceilToMilli, e.g. 0.5 becomes 500.
        if (closedSearchFlag) { // closed search
            if (precursorTrueUnits == 0) {
                precursorTrueUnits = 1;
                this.precursorTrueTolerance = SearchParams.ceilToMilli(precursorTrueTolerance);
            }

            if (fragmentMassUnits == 0) {
                fragmentMassUnits = 1;
                this.fragmentMassTolerance = SearchParams.ceilToMilli(fragmentMassTolerance);
            }

            // For data_type 0 the window becomes plus or minus the true tolerance, e.g. 20 gives
            // -20 to 20 in its units.
            if (dataType == 0) {
                this.precursorMassLower = -1 * this.precursorTrueTolerance;
                this.precursorMassUpper = this.precursorTrueTolerance;
                this.precursorMassUnits = this.precursorTrueUnits;
            }
        }

        this.massOffsetsText = getStringParam("mass_offsets", "0");
        this.precursorRangeWideFinal = (outOfPrecursorRange(this.precursorMassUnits,this.precursorMassLower,this.precursorMassUpper));

        this.nonzeroOffsets = hasNonzeroOffset(massOffsetsText);

        // Must follow the two assignments above, because initLabileMode reads
        // precursorRangeWideFinal and localizeDeltaMass.
        this.initLabileMode();
        this.minSequenceMatches = getIntParam("min_sequence_matches", 2);

        // Only checked for unit 0 with localization on.
        if (this.localizeDeltaMass && precursorMassUnits == 0 && this.precursorMassLower < -230.0) {
            System.err.println("The precursor_mass_lower is smaller than -230. Please change it to -230.");
            System.exit(1);
        }

        this.remove_precursor_peak = getIntParam("remove_precursor_peak", 1);
        this.intensityTransform = getIntParam("intensity_transform", 0);
        this.diagnosticIntensityFilter = getDoubleParam("diagnostic_intensity_filter", 0.0);

        // Wide fragment tolerances count as low resolution, e.g. units 0 with 0.4 scale to 400.
        this.lowResolution = outOfFragmentRange(this.fragmentMassUnits, this.fragmentMassTolerance);

        this.maxFragmentCharge = getIntParam("max_fragment_charge", 2);
        this.fragmentChargeCap = this.maxFragmentCharge;

        this.deisotope = (byte) (getIntParam("deisotope", 1));

        if (this.deisotope > 2 || this.deisotope < 0) {
            System.err.println("Could not recognize the parameter value deisotoping = " + this.deisotope + ".");
            System.exit(1);
        }

        if (this.lowResolution && this.deisotope > 0){
            System.out.println("Deisotoping doesn't support low resolution tandem mass spectra. Changing deisotope to 0.");
            this.deisotope = 0;
        }

        // Deisotoped spectra are searched at fragment charge 1.
        if (this.deisotope == 1 || this.deisotope == 2) {
            this.maxFragmentCharge = 1;
        }

        this.deneutralloss = (getIntParam("deneutralloss", 1) == 1);
        // Neutral-loss removal is turned off whenever deisotope is 0.
        if (this.deisotope == 0 && this.deneutralloss) {
            System.out.println("deisotope = 0. Changing deneutralloss to 0.");
            this.deneutralloss = false;
        }

        this.useTopNPeaks = getIntParam("use_topN_peaks", 150);
        this.minimumRatio = getDoubleParam("minimum_ratio", 0.01);

        // A search counts as closed here when the final window stays within ±3 or ±3000 and no
        // offset is nonzero; such searches cannot use localization, labile mode or residue
        // restriction.
        if (!this.precursorRangeWideFinal && !this.nonzeroOffsets && this.localizeDeltaMass) {
            System.err.print("It is a closed search while localize_delta_mass = 1. Please change localize_delta_mass to 0.\n");
            System.exit(1);
        }
        if (!this.precursorRangeWideFinal && !this.nonzeroOffsets && this.labileSearchMode != LabileSearchMode.OFF) {
            System.err.print("It is a closed search but labile search mode is enabled (not \'off\'). Please change labile_search_mode to OFF.\n");
            System.exit(1);
        }
        if (!this.precursorRangeWideFinal && !this.nonzeroOffsets && this.restrictDeltaMass) {
            System.err.print("It is a closed search but restrict_deltamass_to is enabled (not \'all\'). Please change restrict_deltamass_to to all.\n");
            System.exit(1);
        }
        // Residue restriction needs localization or a labile mode.
        if (this.restrictDeltaMass && !this.localizeDeltaMass && this.labileSearchMode == LabileSearchMode.OFF){
            System.err.print("restrict_deltamass_to is enabled (not \'all\'), but localize_delta_mass is 0 and/or labile_search_mode is off. Please change restrict_deltamass_to to all\n");
            System.exit(1);
        }

        // Two space-separated numbers, default "0.0 0.0".
        final String clearMzRange = getStringParam("clear_mz_range", "0.0 0.0");
        this.clearMzLower = Double.parseDouble(clearMzRange.split(" ")[0]);
        this.clearMzUpper = Double.parseDouble(clearMzRange.split(" ")[1]);

        this.isotopeErrorText = getStringParam("isotope_error",  "0");
        // Each '/' entry is parsed as a float and scaled by 1.0033548, e.g. "0/1/2" gives 0,
        // 1.0033548 and 2.0067096.
        String[] temp = this.isotopeErrorText.split("/");
        isotopeErrors = new float[temp.length];
        for (int i=0; i<temp.length; i++) {
            isotopeErrors[i] = Float.parseFloat(temp[i]) * 1.0033548f;
            if (isotopeErrors[i] > maxIsotopeOffset) maxIsotopeOffset = isotopeErrors[i];
        }

        // With mass_offsets "0/79.966" and isotope_error "0/1" the loop yields precursorOffsets of
        // about 0, 1.0034, 79.966 and 80.969, isotope deltas 0, 1.0034, 0, 1.0034, and mdpOffsets
        // 0 and 79.966.
        temp = massOffsetsText.split("/");
        precursorOffsets = new float[temp.length * isotopeErrors.length];
        isotopeOffsetDeltas = new float[temp.length * isotopeErrors.length];
        mdpOffsets = new float[temp.length];
        for (int i=0; i<temp.length; i++) {
            float o = Float.parseFloat(temp[i]);
            for (int j=0; j<isotopeErrors.length; j++) {
                precursorOffsets[i*isotopeErrors.length + j] = o + isotopeErrors[j];
                isotopeOffsetDeltas[i*isotopeErrors.length + j] = isotopeErrors[j];
            }
            mdpOffsets[i] = o;
        }

        // Largest absolute isotope shift among the combined offsets.
        float maxDelta = 0.0f;
        for (float f: isotopeOffsetDeltas) {
            if (Math.abs(f) > maxDelta) {
                maxDelta = Math.abs(f);
            }
        }
        maxDeltaMass = maxDelta;
        this.minimumPeaks = getIntParam("minimum_peaks", 15);
        // Zero or negative values become 1.
        if (this.minimumPeaks <= 0) {
            this.minimumPeaks = 1;
        }
        this.minFragmentsModelling = getIntParam("min_fragments_modelling", 2);
        this.minMatchedFragments = getIntParam("min_matched_fragments", 4);
        // The smaller of the two minimums, e.g. 4 and 2 give 2.
        this.minMatchedFragmentsOut = Math.min(minMatchedFragments, minFragmentsModelling);
        // Charge override is always on when data_type is above 0.
        this.overrideCharge = (getIntParam("override_charge", 0) == 1 || this.dataType > 0);
        String charge_range = getStringParam("precursor_charge", "1 4");
        this.minCharge = Byte.parseByte(charge_range.split(" ")[0]);
        this.maxCharge = Byte.parseByte(charge_range.split(" ")[1]);

        this.outputReportTopN = getIntParam("output_report_topN", 1);
        this.outputMaxExpect = getDoubleParam("output_max_expect", 50.0);
        // data_type above 0 removes the expectation cutoff entirely.
        if (this.dataType > 0) this.outputMaxExpect = Double.MAX_VALUE;

        this.outputFormat = getStringParam("output_format", "pepxml");
        this.outputFormat = outputFormat.toLowerCase();

        this.trackZeroTopN = getIntParam("track_zero_topN", 0);
        this.zeroBinAcceptExpect = getDoubleParam("zero_bin_accept_expect", 0.0);
        this.zeroBinMultExpect = getDoubleParam("zero_bin_mult_expect", 1.0);
        this.addTopNComplementary = getIntParam("add_topN_complementary", 0);

        this.addNtermPeptide = (float)getDoubleParam("add_Nterm_peptide", 0.0);
        this.addCtermPeptide = (float)getDoubleParam("add_Cterm_peptide", 0.0);
        this.addNtermProtein = (float)getDoubleParam("add_Nterm_protein", 0.0);
        this.addCtermProtein = (float)getDoubleParam("add_Cterm_protein", 0.0);

        // The add_ terminal keys were already consumed by getDoubleParam above, so this loop sees
        // only the remaining add_ keys such as residue additions.
        addMassByAscii = new float[256];
        for (Map.Entry<String, String> entry: params.entrySet()) {
            if (entry.getKey().startsWith("add_")) {
                if (entry.getValue().isEmpty()) {
                    System.err.println(entry.getKey() + " has an empty value.");
                    System.exit(1);
                    continue;
                } else {
                    addMassEntries.put(entry.getKey(), entry.getValue());
                }
                String [] parts = entry.getKey().split("_");
                // Only keys with a one-character second part, like add_C_..., fill the table; e.g.
                // 'C' sets indexes 35, 67 and 99.
                if (parts[1].length() == 1) {
                    addMassByAscii[parts[1].charAt(0) - 32] = Float.parseFloat(entry.getValue());
                    addMassByAscii[parts[1].charAt(0)] = Float.parseFloat(entry.getValue());
                    addMassByAscii[parts[1].charAt(0) + 32] = Float.parseFloat(entry.getValue());
                }
                // add_ keys are read here directly rather than through a getter, so they are
                // queued for removal instead.
                toRemove.add(entry.getKey());
            }
        }
        // The terminal additions are written back from the parsed floats because their keys are
        // gone from params.
        addMassEntries.put("add_Cterm_peptide",String.valueOf(addCtermPeptide));
        addMassEntries.put("add_Nterm_peptide",String.valueOf(addNtermPeptide));
        addMassEntries.put("add_Cterm_protein",String.valueOf(addCtermProtein));
        addMassEntries.put("add_Nterm_protein",String.valueOf(addNtermProtein));

        this.allowMultipleVariableModsOnResidue = (getIntParam("allow_multiple_variable_mods_on_residue", 0) == 1);
        this.maxVariableModsPerPeptide = getIntParam("max_variable_mods_per_peptide", 3);
        if (this.maxVariableModsPerPeptide > 5) {
            System.err.println("max_variable_mods_per_peptide MUST BE <= 5");
            System.exit(1);
        }
        this.variableModCombinations = getIntParam("max_variable_mods_combinations", 5000);
        // The limit is checked before the increment below, so the stored value is at most
        // 16777215.
        if (this.variableModCombinations > 16777214) {
            System.err.println("max_variable_mods_combinations MUST BE <= 16777214");
            System.exit(1);
        }
        this.variableModCombinations += 1;

        this.modMaskList = new ArrayList<>();
        // The comment inside the mod loop explains the size 17.
        float[] temp_massList = new float[17];
        int[] temp_termFlag = new int[17];
        int[] temp_maxCount = new int[17];

        // Defaults to 1, clipping on.
        this.clipNTermMet = getIntParam("clip_nTerm_M", 1) == 1;

        // Splitting "(-1.5, 3.5)" on commas gives "(-1.5" and "3.5)", whose first and last
        // characters are cut to give bounds -1.5 and 3.5; tokens are taken in pairs, so an odd
        // last token is left out.
        String[] ranges = Pattern.compile("\\s*,\\s*").splitAsStream(deltaMassExcludeRanges).toArray(String[]::new);
        deltaMassExcludeBounds = new float[ranges.length/2][2];
        for (int i=0; i<deltaMassExcludeBounds.length; i++) {
            String left = ranges[2*i];
            String right = ranges[2*i+1];
            deltaMassExcludeBounds[i][0] = Float.parseFloat(left.substring(1));
            deltaMassExcludeBounds[i][1] = Float.parseFloat(right.substring(0, right.length()-1));
        }

        // Two comma-separated numbers, default -1.5 and 1.5.
        removePrecursorRangeText = getStringParam("remove_precursor_range", "-1.5,1.5");
        temp = removePrecursorRangeText.split(",");
        removePrecursorLower = Float.parseFloat(temp[0]);
        removePrecursorUpper = Float.parseFloat(temp[1]);

        // Must be set before initIonSeries, which reads it to fill the NonLabile lists.
        this.labileEnabled = labileSearchMode != LabileSearchMode.OFF;

        final String o = getStringParam("output_location", "");
        outputPath = o.isEmpty() ? null : Paths.get(o);
        // Creates the output directory unless MSFragger.partialIndex is set; failures become
        // UncheckedIOException.
        if (MSFragger.partialIndex == null && outputPath != null) try {
            Files.createDirectories(outputPath);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        tempLocation = getStringParam("temp_location", "");

        // Matching is case-insensitive and must hit exactly one constant, else the valid names are
        // printed and the program exits.
        String modeString = getStringParam("precursor_mass_mode", PrecursorMassMode.valuesArray()[1].toString());
        ArrayList<PrecursorMassMode> temp2 = new ArrayList<>();
        for (PrecursorMassMode type : PrecursorMassMode.valuesArray()) {
            if (modeString.equalsIgnoreCase(type.toString())) {
                temp2.add(type);
            }
        }
        if (temp2.size() == 1) {
            precursorMassModeSetting = temp2.get(0);
        } else {
            System.err.println("precursor_mass_mode = " + Arrays.stream(PrecursorMassMode.valuesArray()).map(o1 -> o1.toString().toLowerCase()).collect(Collectors.joining(" / ")));
            System.exit(1);
        }

        // Empty mod values are collected and removed after the loop, since the map cannot be
        // changed while iterating it.
        List<String> emptyVariableMods = new LinkedList<>(); // variable mods with empty values, removed later
        ArrayList<Float> masses = new ArrayList<>();
        ArrayList<String> modsText = new ArrayList<>();

        for (Map.Entry<String, String> entry: params.entrySet()) { // Now add variable mods to it
            if (entry.getKey().startsWith("variable_mod_")) {
                if (entry.getValue().isEmpty()) {
                    emptyVariableMods.add(entry.getKey());
                    System.err.println(entry.getKey() + " has an empty value.");
                    continue;
                }
                // Split on single spaces into mass, site text and an optional max count, e.g.
                // "15.99490 M 3".
                final String [] mod_parts = entry.getValue().split(" ");

                variableMods.put(entry.getKey(), entry.getValue());
                variableModMasses.put(mod_parts[0] + mod_parts[1], Float.valueOf(mod_parts[0]));

                masses.add(Float.valueOf(mod_parts[0]));
                modsText.add(mod_parts[1]);

                // The temp arrays hold 17 entries, one past the 16 allowed so that a 17th mod
                // reaches the check below, and are indexed by the number of masks added so far. A
                // mod's index therefore follows the TreeMap order of the variable_mod_ keys, e.g.
                // variable_mod_01 before variable_mod_02.
                byte[] modMask = new byte[256];
                temp_massList[modMaskList.size()] = Float.parseFloat(mod_parts[0]);
                temp_maxCount[modMaskList.size()] = mod_parts.length == 3 ? Integer.parseInt(mod_parts[2]) : 3;
                // A count above 7 exits.
                if (temp_maxCount[modMaskList.size()] > 7) {
                    System.err.println("The maximum number of a modification is 7 while there are " + temp_maxCount[modMaskList.size()] + " in params.get(ck).");
                    System.exit(1);
                }

                int modLoc = 0; //0 is anywhere, -32 is protein N-terminus, 32 is protein C-terminus, 96 is peptide N-terminus, 160 is peptide C-terminus
                final String modDef = "[]nc";
                for (int i=0; i<mod_parts[1].length(); ++i) {
                    char curC = mod_parts[1].charAt(i);
                    if (modDef.indexOf(curC) >= 0) {
                        if (curC == '[') {
                            modLoc = -32;
                        } else if (curC == ']') {
                            modLoc = 32;
                        } else if (curC == 'n') {
                            modLoc = 96;
                        } else if (curC == 'c') {
                            modLoc = 160; // modLoc must be divisible by 32
                        }
                        continue;
                    }
                    if (curC == '*' || curC == '^') { // '*' marks every residue, '^' marks the terminus itself
                        if (curC == '^') {
                            if (modLoc == 0) {
                                System.err.println("Illegal variable modification specification (unspecified terminus): " + mod_parts[1]);
                                System.exit(1);
                            }
                            // Each terminus set before '^' adds its own bit, e.g. "[^" sets bit 1.
                            if (modLoc == -32) {
                                temp_termFlag[modMaskList.size()] |= 1;
                            }
                            if (modLoc == 32) {
                                temp_termFlag[modMaskList.size()] |= 2;
                            }
                            if (modLoc == 96) {
                                temp_termFlag[modMaskList.size()] |= 4;
                            }
                            if (modLoc == 160) {
                                temp_termFlag[modMaskList.size()] |= 8;
                            }
                        }
                        // Fills letters 'A' to 'Z' at the current offset, e.g. "[^" writes '^' at
                        // indexes 33 to 58, and "n*" writes each letter itself at 161 to 186.
                        for (int x = 'A'; x <= 'Z'; ++x) {
                            if (curC == '*') {
                                modMask[x + modLoc] = (byte) x;
                            } else {
                                modMask[x + modLoc] = '^';
                            }
                        }
                        // The location prefix applies only to the next symbol, e.g. in "nQE" only
                        // Q is peptide N-terminal.
                        modLoc = 0;
                        continue;
                    }
                    // A plain letter marks its own code plus the offset, e.g. "nQ" sets index 81 +
                    // 96 = 177 to 'Q'.
                    modMask[curC + modLoc] = (byte) (curC);
                    modLoc = 0;
                }
                modMaskList.add(modMask);
                toRemove.add(entry.getKey());
                // The 17th mod has already been written into the arrays when this check exits.
                if (modMaskList.size() > 16) {
                    System.err.println("Too many variable modifications! Could not continue");
                    System.exit(1);
                }
            }
        }

        // Trims the 17-entry work arrays to the number of mods actually added.
        this.variableModMassesArray = Arrays.copyOf(temp_massList, modMaskList.size());
        this.variableModTermFlags = Arrays.copyOf(temp_termFlag, modMaskList.size());
        this.variableModMaxCounts = Arrays.copyOf(temp_maxCount, modMaskList.size());
        // Sized by the distinct mass-plus-site keys and filled from the parallel masses and
        // modsText lists in TreeMap key order.
        variableModResidues = new byte[variableModMasses.size()][];
        variableModDeltas = new float[variableModMasses.size()];
        for (int i = 0; i < variableModMasses.size(); i++) {
            variableModResidues[i] = modsText.get(i).getBytes(StandardCharsets.US_ASCII);
            variableModDeltas[i] = masses.get(i);
        }

        for (String key : emptyVariableMods) {
            params.remove(key);
        }

        this.reportAlternativeProteins = (getIntParam("report_alternative_proteins", 0) == 1);
        this.calibrateMass = getIntParam("calibrate_mass", 2);

        // When write_calibrated_mzml is present it decides the flag instead of
        // write_calibrated_mgf.
        if (params.containsKey ("write_calibrated_mzml")) {
            this.writeCalibratedMgf = (getIntParam("write_calibrated_mzml", 0) == 1);
        } else {
            this.writeCalibratedMgf = (getIntParam("write_calibrated_mgf", 0) == 1);
        }
        this.writeMzbinAll = (getIntParam("write_mzbin_all", 0) == 1);
        this.writeUncalibratedMgf = (getIntParam("write_uncalibrated_mgf", 0) == 1);

        this.decoyPrefixValue = getStringParam("decoy_prefix", "rev_");

        // CORRECTED needs calibration, so calibrate_mass 0 falls back to SELECTED.
        if (calibrateMass == 0 && precursorMassModeSetting == PrecursorMassMode.CORRECTED) {
            System.out.println("calibrate_mass = 0 but precursor_mass_mode = CORRECTED. Using SELECTED instead.");
            precursorMassModeSetting = PrecursorMassMode.SELECTED;
        }
        if (calibrateMass == 2 && decoyPrefixValue == null) {
            System.out.print("There is no decoy_prefix parameter. Change calibrate_mass from 2 to 1.\n");
            calibrateMass = 1;
        }

        this.useAllModsInFirstSearch = getIntParam("use_all_mods_in_first_search", 0) == 1;

        if (this.outputFormat.toLowerCase().contains("pin") && decoyPrefixValue == null) {
            System.err.print("The output_format = " + this.outputFormat + " but there is no decoy_prefix parameter.\n");
            System.exit(1);
        }

        if (dataType > 0) {
            System.out.println("data_type > 0. Will use the isolation window from the spectral file as precursor tolerance.");
        }

        // group_variable 2 turns on alternative protein reporting.
        this.groupVariable = getIntParam("group_variable", 0);
        if (this.groupVariable == 2 && !this.reportAlternativeProteins) {
            this.reportAlternativeProteins = true;
            System.out.println("group_variable = " + this.groupVariable + " but report_alternative_proteins = 0. Change report_alternative_proteins to 1.");

        }
        this.requirePrecursor = getIntParam("require_precursor", 0) == 1;
        this.reuseDiaFragmentPeaks = getIntParam("reuse_dia_fragment_peaks",0) == 1;
        this.activationFilters = new ArrayList<>(); // For filtering PSMs by activation type
        this.activationTypesText = getStringParam("activation_types","all");
        // Anything but "all" is split on '/'; blank pieces are skipped and matching is
        // case-insensitive.
        if (!this.activationTypesText.equalsIgnoreCase("all")) {
            String [] activationNames = this.activationTypesText.split("/");
            for (String activationName: activationNames) {
                if (activationName.length() <=0) { continue; }
                boolean foundMatch = false;
                for (ActivationType type: ActivationType.valuesArray()) {
                    if (activationName.equalsIgnoreCase(type.toString())) {
                        this.activationFilters.add(type);
                        foundMatch = true;
                        break;
                    }
                }
                if (!foundMatch) {
                    // "EThcD" counts as ETD; other unknown names are warned about and left out.
                    if (activationName.equalsIgnoreCase("EThcD")) {
                        this.activationFilters.add(ActivationType.ETD);
                    } else {
                        System.out.printf("Warning: did not find match to activation type %s. This filter will NOT be included. Valid activations are all, HCD, CID, ETD, ECD\n", activationName);
                    }
                }
            }
        }

        // Runs after labileEnabled, diagnosticIntensityFilter and the labile mode are set, all of
        // which it reads.
        this.initIonSeries();
        if (this.labileSearchMode == LabileSearchMode.NGLYCAN) {
            this.restrictDeltaMass = true;
        }
        // NGLYCAN forces residue restriction before these combined flags are derived.
        this.restrictOrRemainder = this.restrictDeltaMass || this.remainderEnabled;
        this.anyLabileOrRestrict = this.restrictOrRemainder || this.yIonsEnabled || this.labileSearchMode != LabileSearchMode.OFF;
        this.massDiffToVariableMod = getIntParam("mass_diff_to_variable_mod", 0);

        this.excludedScanListFile = getStringParam("excluded_scan_list_file", "");
        // Each trimmed non-blank line becomes an excluded scan id; a file that cannot be read
        // exits.
        if (!this.excludedScanListFile.isEmpty()) {
            try {
                String line;
                BufferedReader reader = new BufferedReader(new FileReader(this.excludedScanListFile));
                while ((line = reader.readLine()) != null) {
                    final String s = line.trim();
                    if (!s.isEmpty()) {
                        this.excludedScanIds.add(s);
                    }
                }
                reader.close();
            } catch (IOException e) {
                System.err.println("Could not open file " + this.excludedScanListFile + ".");
                System.exit(1);
            }
        }

        // Remove consumed and ignored parameters
        for (String key : toRemove) {
            // Drops the build entry, add_ keys and non-empty variable_mod_ keys, which no getter
            // consumed.
            params.remove(key);
        }

        // These keys may stay unread depending on which branch ran, so they are dropped rather
        // than reported.
        params.remove("max_variable_mods_per_mod");
        params.remove("deltamass_allowed_residues");
        params.remove("output_file_extension");
        params.remove("allowed_missed_cleavage");
        params.remove("allowed_missed_cleavage_1");
        params.remove("allowed_missed_cleavage_2");
        params.remove("search_enzyme_name_1");
        params.remove("search_enzyme_name_2");
        params.remove("remainder_fragment_masses");
        params.remove("min_sequence_matches");
        params.remove("activation_types");

        // Print out any leftovers
        if (params.size() > 0) {
            // Leftover keys are only printed; parsing still succeeds.
            System.err.println("Unknown parameters:");
            for (Map.Entry<String, String> entry : params.entrySet()) {
                System.err.println("\t" + entry.getKey() + " = " + entry.getValue());
            }
        }
    }

    String deltaMassExcludeRanges;

    /**
     * Returns the mass offsets of the a, b, c, x, y and z types in ionTypes, N-terminal ones when
     * n_term is true and C-terminal ones otherwise, in ionTypes order.
     */
    public final double[] getIonMasses(boolean n_term) {
        final HashSet<String> standardIonNames = new HashSet<>(Arrays.asList("a", "b", "c", "x", "y", "z"));
        final ArrayList<Double> temp = new ArrayList<>();
        for (FragmentIndexBuilder.IonType type: ionTypes) {
            if (!standardIonNames.contains(type.ionName)) {
                continue;
            }
            if (type.isBIon && n_term) {
                temp.add(type.massOffset);
            } else if (!type.isBIon && !n_term) {
                temp.add(type.massOffset);
            }
        }
        return temp.stream().mapToDouble(aDouble -> aDouble).toArray();
    }


    /**
     * Sets labileSearchMode from the first word of labile_search_mode, builds the allowed residue
     * set from restrict_deltamass_to, and decides offsetAllowed.
     */
    private void initLabileMode() {
        ArrayList<LabileSearchMode> temp = new ArrayList<>();
        // Only the first space-separated token is matched, case-insensitively, against the mode
        // names; OFF is the default.
        String str = getStringParam("labile_search_mode", LabileSearchMode.valuesArray()[0].toString()).split(" ")[0];
        for (LabileSearchMode type : LabileSearchMode.valuesArray()) {
            if (str.equalsIgnoreCase(type.toString())) {
                temp.add(type);
            }
        }

        if (temp.size() == 1) {
            this.labileSearchMode = temp.get(0);
        } else {
            System.err.println("labile_search_mode = " + Arrays.stream(LabileSearchMode.valuesArray()).map(o -> o.toString().toLowerCase()).collect(Collectors.joining(" / ")));
            System.exit(1);
        }

        this.restrictDeltaMassTo = getStringParam("restrict_deltamass_to", "all");

        // "all" in any case passes the first test, so any capital in it, such as "ALL", exits
        // instead of being read as the residues A, L and L.
        if (this.restrictDeltaMassTo.toLowerCase().equals("all")) {
            if (this.restrictDeltaMassTo.charAt(0) == 'A' || this.restrictDeltaMassTo.charAt(1)=='L' || this.restrictDeltaMassTo.charAt(2)=='L') {
                System.err.println("restrict_deltamass_to string included capital letters. Please change it to 'all' to prevent interpreting as 'resides A, L, L are allowed'.");
                System.exit(1);
            }
        }
        // Each uppercase letter becomes an allowed residue and '-' sets offsetAllowed, e.g. "STY-"
        // allows S, T and Y plus offsets; other characters are warned about and skipped.
        if (!this.restrictDeltaMassTo.equals("all")) {
            for (int i=0; i<this.restrictDeltaMassTo.length(); i++) {
                final char cur = this.restrictDeltaMassTo.charAt(i);
                final byte cur2 = (byte) cur;
                if ((byte) 'A' <= cur2 && cur2 <= (byte) 'Z') {
                    this.allowedResidues.add(cur2);
                } else if (cur == '-') {
                    this.offsetAllowed = true;
                } else {
                    System.err.printf("Illegal character: %s found in offset amino acids was ignored%n", cur);
                }
            }
            if (!this.allowedResidues.isEmpty()) {
                this.restrictDeltaMass = true;
            } else {
                System.err.println("A value was entered for restrict_deltamass_to but no allowed characters were provided.");
                System.exit(1);
            }
        } else {
            // "all" allows every letter and leaves restriction off.
            for (int i=(byte) 'A';i<=(byte)'Z';i++) {
                this.allowedResidues.add((byte) i);
            }
            this.restrictDeltaMass = false;
            this.offsetAllowed = true; // allow open labile with this parameter on
        }
        this.allowedResidues.forEach(o -> allowedResidueFlags[o] = true); // uppercase
        this.allowedResidues.forEach(o -> allowedResidueFlags[o - 32] = true); // shifted down by 32
        this.allowedResidues.forEach(o -> allowedResidueFlags[o + 32] = true); // lowercase

        // Without '-' or "all", offsets are still allowed in labile modes or in a wide localized
        // search.
        if (!this.offsetAllowed) {
            this.offsetAllowed = labileSearchMode != LabileSearchMode.OFF ||
                    (precursorRangeWideFinal && this.localizeDeltaMass);
        }
    }

    /**
     * Consumes the key: an empty value exits, a missing key with a null default exits, otherwise
     * the default is returned with a notice unless MSFragger.generateExpectFlag is set or the key
     * is quiet; Integer.parseInt throws on non-numeric text.
     */
    private int getIntParam(String key, Integer defaultVal) {
        if (params.containsKey(key)) {
            if (params.get(key).isEmpty()) {
                System.err.println(key + " has an empty value.");
                System.exit(1);
            }
            final int value = Integer.parseInt(params.get(key));
            params.remove(key);
            return value;
        }
        // If the key doesn't exist and there is no default, print an error and exit
        if (defaultVal == null) {
            System.err.println("Could not find required parameter: " + key);
            System.exit(1);
        } else if (!MSFragger.generateExpectFlag && !quietParams.contains(key)) {
            System.out.printf("Parameter '%s' was not supplied. Using default value: %d\n", key, defaultVal);
        }
        return defaultVal;
    }

    /**
     * Same rules as getIntParam, parsing with Double.parseDouble.
     */
    private double getDoubleParam(String key, Double defaultVal) {
        if (params.containsKey(key)) {
            if (params.get(key).isEmpty()) {
                System.err.println(key + " has an empty value.");
                System.exit(1);
            }
            final double value = Double.parseDouble(params.get(key));
            params.remove(key);
            return value;
        }
        // If the key doesn't exist and there is no default, print an error and exit
        if (defaultVal == null) {
            System.err.println("Could not find required parameter: " + key);
            System.exit(1);
        } else if (!MSFragger.generateExpectFlag && !quietParams.contains(key)) {
            System.out.printf("Parameter '%s' was not supplied. Using default value: %f\n", key, defaultVal);
        }
        return defaultVal;
    }

    /**
     * Same rules as getIntParam, except that the keys listed below may hold an empty string.
     */
    private String getStringParam(String key, String defaultVal) {
        if (params.containsKey(key)) {
            // These keys may have empty values
            if(params.get(key).isEmpty()
                    && !(key.startsWith("search_enzyme_name_")
                        || key.startsWith("search_enzyme_cut_")
                        || key.startsWith("search_enzyme_nocut_")
                        || key.contentEquals("search_enzyme_butnotafter")
                        || key.contentEquals("search_enzyme_cutafter")
                        || key.contentEquals("excluded_scan_list_file")
                        || key.equals("ion_series_definitions")
                        || key.equals("Y_type_masses")
                        || key.equals("diagnostic_fragments")
                        || key.equals("remainder_fragment_masses")
                        || key.equals("activation_types")
                        )) {
                System.err.println(key + " has an empty value.");
                System.exit(1);
            }
            final String value = params.get(key);
            params.remove(key);
            return value;
        }
        // If the key doesn't exist and there is no default, print an error and exit
        if (defaultVal == null) {
            System.err.println("Could not find required parameter: " + key);
            System.exit(1);
        } else if (!MSFragger.generateExpectFlag && !quietParams.contains(key)) {
            System.out.printf("Parameter '%s' was not supplied. Using default value: %s\n", key, defaultVal);
        }
        return defaultVal;
    }

    /**
     * True when any stored variable mod value starts with "79.9".
     */
    public final boolean hasPhosphorylation() {
        for (String val : variableMods.values()) {
            if (val.startsWith("79.9")) return true;
        }
        return false;
    }

    /**
     * Bounds are exclusive, so with (-1.5, 3.5) the value 0.0 is inside but -1.5 and 3.5 are not.
     */
    public final boolean inDeltaMassExcludeRange(double val) {
        for (int i=0; i<deltaMassExcludeBounds.length; i++) {
            if (val > deltaMassExcludeBounds[i][0] && val < deltaMassExcludeBounds[i][1]) return true;
        }
        return false;
    }

    /**
     * Scales by 100, rounds to the nearest integer and scales back, e.g. 2.718 gives 272 and then
     * 2.72.
     */
    public static double roundTo2Decimals(double val) {
        return (int)Math.round(val*Math.pow(10, 2))/Math.pow(10, 2);
    }

    /**
     * Filters only when dataType is 2 and a non-empty filter list exists; UNKNOWN activation
     * always passes, and every other case returns true.
     */
    public static boolean activationMatches(ArrayList<ActivationType> activationFilters, ActivationType curActivation, int dataType) {
        if (dataType == 2 && activationFilters != null && !activationFilters.isEmpty()) {
            if (curActivation == ActivationType.UNKNOWN || activationFilters.contains(curActivation)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }
}
