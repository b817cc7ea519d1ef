/*
 * Runs one search over the base synthetic spectra plus three added ones, once for the whole class,
 * and checks the pepXML, TSV and pin files it leaves in the shared temp dir. search() must finish
 * first: it appends to SPECS and fills pepXml, and every test reads both. The pepXML is checked
 * against masses the test derives itself. The TSV is then checked against the parsed pepXML, and
 * the pin against TSV rows keyed by scan number. A failure in one output format can therefore show
 * up in the tests of the next.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The pepXML, TSV and pin files of one search through main(), checked against the known peptides. */
class ResultWriterTest {
    /**
     * The peptides whose special cases are checked: SHARED must map to two proteins, CYS carries
     * the fixed cysteine modification, MET the variable oxidation, and DECOY must hit a decoy
     * protein.
     */
    static final String SHARED = "NLHTAAVGLR", CYS = "WCDEFLNAGHR", MET = "SADELFNVAM", DECOY = "GQDFVTEVFGR";
    /**
     * Must equal the delta in the variable_mod_01 line of search(), because calcMass, the expected
     * pepXML masses and the pin column name "15.9949M" are all built from it.
     */
    static final double OX = 15.9949;
    /**
     * search() appends scans 8 to 10 to this list, so every test loops over the base spectra plus
     * those three.
     */
    static final List<SyntheticData.Spec> SPECS = SyntheticData.spectra(0);

    @TempDir
    static Path dir;
    static Element pepXml;

    @BeforeAll
    static void search() throws Exception {
        // The variable_mod_01 string must later appear verbatim among the pepXML parameters, and
        // the 42.0106 on the N-terminus becomes the acetyl terminal_modification checked in the
        // first test.
        Path params = SyntheticData.params(dir, "add_C_cysteine = 57.021464", "variable_mod_01 = 15.9949 M 3", "variable_mod_02 = 42.0106 [^ 1");
        // A protein that shares NLHTAAVGLR with PROT3 and holds a C peptide and, at its C-terminus,
        // an M peptide (so every y ion of its spectrum holds the oxidised M). DECOY is in rev_PROT0.
        Files.writeString(dir.resolve("db.fasta"), ">sp|P00009|PROT9 extra & more\n" + SHARED + CYS + MET + "\n", StandardOpenOption.APPEND);
        // The MET spectrum is given OX so that its precursor matches the oxidised peptide, which
        // calcMass adds back.
        SPECS.add(new SyntheticData.Spec(8, CYS, 0, 2));
        SPECS.add(new SyntheticData.Spec(9, MET, OX, 2));
        SPECS.add(new SyntheticData.Spec(10, DECOY, 0, 2));
        // Written only after the three adds, so that the mgf holds every entry of SPECS.
        SyntheticData.mgf(dir.resolve("a.mgf"), SPECS);
        SyntheticData.assertRuns(dir, params.toString(), "a.mgf");
        // Parsed once; all tests search this root element.
        pepXml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dir.resolve("a.pepXML").toFile()).getDocumentElement();
    }

    /**
     * CYS gets no extra term here, so the assertions rely on neutralMass already counting the
     * fixed cysteine mass. Only MET adds OX.
     */
    static double calcMass(SyntheticData.Spec s) {
        return SyntheticData.neutralMass(s.peptide) + (s.peptide.equals(MET) ? OX : 0);
    }

    /**
     * getElementsByTagName walks the whole subtree in document order, so this returns the first
     * matching descendant at any depth. An absent attribute reads as "", and that matches only an
     * empty value. Finding nothing throws AssertionError naming the tag and value, so a missing
     * element fails the test instead of producing a null.
     */
    static Element find(Element parent, String tag, String attribute, String value) {
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); ++i) {
            Element e = (Element) nodes.item(i);
            if (e.getAttribute(attribute).equals(value)) return e;
        }
        throw new AssertionError(tag + " " + attribute + "=" + value);
    }

    /**
     * A missing attribute gives "", which makes parseDouble throw.
     */
    static double num(Element e, String attribute) {
        return Double.parseDouble(e.getAttribute(attribute));
    }

    /** TSV rows keyed by scan number, each a map from header name to value. */
    static Map<Integer, Map<String, String>> tsv() throws Exception {
        List<String> lines = Files.readAllLines(dir.resolve("a.tsv"));
        // The header is split without a limit; only data rows keep trailing empty fields.
        String[] header = lines.get(0).split("\t");
        Map<Integer, Map<String, String>> rows = new HashMap<>();
        for (String line : lines.subList(1, lines.size())) {
            // The limit -1 keeps trailing empty fields, so an empty last column such as
            // alternative_proteins still counts toward the header length.
            String[] f = line.split("\t", -1);
            assertEquals(header.length, f.length, line);
            Map<String, String> row = new HashMap<>();
            for (int i = 0; i < f.length; ++i) row.put(header[i], f[i]);
            // The first column is the scan number. A duplicate scan would overwrite an earlier row
            // and fail the size check below.
            rows.put(Integer.parseInt(f[0]), row);
        }
        assertEquals(SPECS.size(), rows.size());
        return rows;
    }

    @Test
    void pepXmlHoldsSearchSummaryAndHits() throws Exception {
        Element root = pepXml;
        // Cleavage after K or R on the C-terminal side, as the sense attribute "C" means in
        // pepXML.
        assertEquals("stricttrypsin", ((Element) root.getElementsByTagName("sample_enzyme").item(0)).getAttribute("name"));
        Element specificity = (Element) root.getElementsByTagName("specificity").item(0);
        assertEquals("KR C", specificity.getAttribute("cut") + " " + specificity.getAttribute("sense"));
        // The C entry's mass equals residue('C') with no delta added, while M's mass adds OX. The
        // fixed mod is flagged variable "N" and the oxidation "Y".
        Element cys = find(root, "aminoacid_modification", "aminoacid", "C"), met = find(root, "aminoacid_modification", "aminoacid", "M");
        assertEquals(57.021464, num(cys, "massdiff"), 1e-4);
        assertEquals(SyntheticData.residue('C'), num(cys, "mass"), 1e-4);
        assertEquals("N", cys.getAttribute("variable"));
        assertEquals(OX, num(met, "massdiff"), 1e-4);
        assertEquals(SyntheticData.residue('M') + OX, num(met, "mass"), 1e-4);
        assertEquals("Y", met.getAttribute("variable"));
        Element acetyl = find(root, "terminal_modification", "variable", "Y");
        assertEquals("N Y", acetyl.getAttribute("terminus") + " " + acetyl.getAttribute("protein_terminus"));
        // A terminal modification mass is its delta plus a hydrogen, 42.0106 + 1.007825 =
        // 43.018425.
        assertEquals(42.0106 + 1.007825, num(acetyl, "mass"), 1e-4);
        assertEquals("15.9949 M 3", find(root, "parameter", "name", "variable_mod_01").getAttribute("value"));
        assertEquals("pepxml_tsv_pin", find(root, "parameter", "name", "output_format").getAttribute("value"));

        // Every spectrum, the three added included, must come back as its own peptide with zero
        // mass error, hyperscore above 20 and expect below 1e-3.
        for (SyntheticData.Spec s : SPECS) {
            Element query = find(root, "spectrum_query", "start_scan", "" + s.scan);
            Element hit = (Element) query.getElementsByTagName("search_hit").item(0);
            assertEquals(s.peptide, hit.getAttribute("peptide"));
            assertEquals(calcMass(s), num(query, "precursor_neutral_mass"), 0.001);
            assertEquals(calcMass(s), num(hit, "calc_neutral_pep_mass"), 0.001);
            assertEquals(0, num(hit, "massdiff"), 0.001);
            assertTrue(num(find(hit, "search_score", "name", "hyperscore"), "value") > 20, s.peptide);
            assertTrue(num(find(hit, "search_score", "name", "expect"), "value") < 1e-3, s.peptide);
            assertEquals(s.peptide.equals(SHARED) ? "2" : "1", hit.getAttribute("num_tot_proteins"), s.peptide);
            // Only DECOY may hit a protein with the rev_ prefix, and it must.
            assertEquals(s.peptide.equals(DECOY), hit.getAttribute("protein").startsWith("rev_"), s.peptide);
        }
        // PROT3 is the primary protein and the appended PROT9 the alternative. The header text
        // after the first space, "&" included, becomes protein_descr. prev_aa is "-" because
        // SHARED opens PROT9, and next_aa is W, the first residue of CYS.
        Element shared = find(root, "search_hit", "peptide", SHARED);
        Element alternative = (Element) shared.getElementsByTagName("alternative_protein").item(0);
        assertEquals("sp|P00003|PROT3", shared.getAttribute("protein"));
        assertEquals("sp|P00009|PROT9 extra & more - W", alternative.getAttribute("protein") + " " + alternative.getAttribute("protein_descr")
                + " " + alternative.getAttribute("peptide_prev_aa") + " " + alternative.getAttribute("peptide_next_aa"));
        Element oxidised = (Element) find(root, "search_hit", "peptide", MET).getElementsByTagName("modification_info").item(0);
        // The bracket holds the modified residue mass as an integer: M plus OX, about 131.04 +
        // 15.99 = 147.04, printed as 147. Position 10 is the final M of the 10-residue SADELFNVAM.
        assertEquals(MET + "[147]", oxidised.getAttribute("modified_peptide"));
        assertEquals(SyntheticData.residue('M') + OX, num(find(oxidised, "mod_aminoacid_mass", "position", "10"), "mass"), 1e-3);
        Element carbamidomethyl = (Element) find(root, "search_hit", "peptide", CYS).getElementsByTagName("modification_info").item(0);
        // Position 2 is the C of WCDEFLNAGHR, and its stored mass is the fixed-modified residue.
        assertEquals(SyntheticData.residue('C'), num(find(carbamidomethyl, "mod_aminoacid_mass", "position", "2"), "mass"), 1e-3);
    }

    @Test
    void tsvHoldsTheSameValuesAsPepXml() throws Exception {
        Map<Integer, Map<String, String>> rows = tsv();
        for (SyntheticData.Spec s : SPECS) {
            Map<String, String> row = rows.get(s.scan);
            assertEquals(s.peptide, row.get("peptide"));
            assertEquals(calcMass(s), Double.parseDouble(row.get("precursor_neutral_mass")), 0.001);
            assertEquals(calcMass(s), Double.parseDouble(row.get("calc_neutral_pep_mass")), 0.001);
            assertEquals(0, Double.parseDouble(row.get("massdiff")), 0.001);
            // Looking up by peptide works because every spectrum has a distinct peptide. The
            // expect value is compared as a string, so both writers must format it the same way.
            Element hit = find(pepXml, "search_hit", "peptide", s.peptide);
            assertEquals(num(find(hit, "search_score", "name", "hyperscore"), "value"), Double.parseDouble(row.get("hyperscore")), 0.001);
            assertEquals(find(hit, "search_score", "name", "expect").getAttribute("value"), row.get("expectscore"));
        }
        // The TSV form is position, residue, then the delta in parentheses. OX prints as Java's
        // double text "15.9949".
        assertEquals("10M(" + OX + ")", rows.get(9).get("modification_info"));
        assertEquals("2C(57.021465)", rows.get(8).get("modification_info"));
        // Scan 6 is expected to be the SHARED spectrum; its alternative is the full header text
        // after ">". A single-protein hit leaves the field empty.
        assertEquals("sp|P00009|PROT9 extra & more", rows.get(6).get("alternative_proteins"));
        assertEquals("", rows.get(1).get("alternative_proteins"));
    }

    @Test
    void pinLabelsTargetsAndDecoys() throws Exception {
        Map<Integer, Map<String, String>> tsv = tsv();
        List<String> lines = Files.readAllLines(dir.resolve("a.pin"));
        List<String> header = Arrays.asList(lines.get(0).split("\t"));
        int peptide = header.indexOf("Peptide");
        // Proteins must be the last header column, because data rows spill extra proteins into the
        // fields that follow it.
        assertEquals(header.size() - 1, header.indexOf("Proteins"));
        assertEquals(SPECS.size(), lines.size() - 1);
        for (String line : lines.subList(1, lines.size())) {
            // the proteins fill the last column and those after it, each followed by a tab
            String[] f = line.split("\t");
            // Proteins are taken from the column after Peptide to the end, so Peptide must be
            // second to last. The plain split drops the empty field after the final tab.
            List<String> proteins = Arrays.asList(f).subList(peptide + 1, f.length);
            Map<String, String> row = tsv.get(Integer.parseInt(f[header.indexOf("ScanNr")]));
            String sequence = row.get("peptide");
            // The expected text is prev.sequence.next with every M and C tagged by its delta at
            // four decimals, e.g. K.SADELFNVAM[15.9949].- for a peptide with K before it and "-"
            // after it.
            assertEquals(row.get("peptide_prev_aa") + "." + sequence.replace("M", "M[15.9949]").replace("C", "C[57.0215]") + "." + row.get("peptide_next_aa"), f[peptide]);
            assertEquals(sequence.equals(DECOY) ? "-1" : "1", f[header.indexOf("Label")], sequence);
            assertEquals(Double.parseDouble(row.get("precursor_neutral_mass")), Double.parseDouble(f[header.indexOf("ExpMass")]), 0.001);
            assertEquals(Double.parseDouble(row.get("hyperscore")), Double.parseDouble(f[header.indexOf("hyperscore")]), 0.001);
            // An expect of 1e-5 must give -5 here.
            assertEquals(Math.log10(Double.parseDouble(row.get("expectscore"))), Double.parseDouble(f[header.indexOf("log10_evalue")]), 1e-4);
            // This column counts oxidised M per PSM; only MET carries one.
            assertEquals(sequence.equals(MET) ? "1" : "0", f[header.indexOf("15.9949M")], sequence);
            // Single-protein rows list just the accession, i.e. the first space-separated token of
            // the TSV protein field.
            assertEquals(sequence.equals(SHARED) ? List.of("sp|P00003|PROT3", "sp|P00009|PROT9") : List.of(row.get("protein").split(" ")[0]), proteins);
        }
    }
}
