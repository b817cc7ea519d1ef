package unnamed;

import java.io.BufferedReader;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** In-memory protein database. */
public final class FastaReader {
	public static final class ProteinEntry {
		public String name;
		int offset;
	}

	/** Protein sequences, each followed by '['. */
	public String sequences;
	public String headers;

	private final SearchParams config;

	private boolean[] cutSites1;

	private boolean[] noCutSites1;

	private boolean[] cutSites2;

	private boolean[] noCutSites2;

	private StringBuilder sequenceBuilder;

	private StringBuilder headerBuilder;

	private final ArrayList<ProteinEntry> entries;

	private final int minLength;

	private final int maxLength;

	public FastaReader(SearchParams config) {
		try (BufferedReader fastaReader = new BufferedReader(new FileReader(config.databaseName))) {
			this.config = config;

			StringBuilder buffer = new StringBuilder();
			String proteinName = "";

			sequenceBuilder = new StringBuilder();
			headerBuilder = new StringBuilder();
			entries = new ArrayList<>();
			minLength = config.digestMinLength;
			maxLength = config.digestMaxLength;

			// Prepare cleavage / block residue masks.
			boolean[][] masks = PeptideIndexBuilder.buildResidueMasks(config);
			cutSites1 = masks[0];
			noCutSites1 = masks[1];
			cutSites2 = masks[2];
			noCutSites2 = masks[3];

			// The leading '[' makes the first protein offset 1 and puts a separator before every
			// protein.
			sequenceBuilder.append("[");
			headerBuilder.append("[");

			String line;
			while ((line = fastaReader.readLine()) != null) {
				line = line.trim();

				if (line.length() == 0) continue; // Skip empty lines.

				if(line.startsWith(">")) {
					// Text before the first '>' is stored under an empty name if it is long
					// enough. Proteins shorter than minLength are dropped.
					if (buffer.length() >= minLength) {
						// Upper-cased because the residue masks are indexed by these letters.
						addProtein(proteinName, buffer.toString().toUpperCase());
					}

					proteinName = line.substring(1);
					buffer = new StringBuilder();

					continue;
				}

				buffer.append(line.trim());
			}

			if (buffer.length() >= minLength) {
				addProtein(proteinName, buffer.toString().toUpperCase());
			}

			// Free the builders.
			sequences = sequenceBuilder.toString();
			sequenceBuilder = null;
			headers = headerBuilder.toString();
			headerBuilder = null;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/** Binary search over protein offsets to find the name written at a given sequence offset. */
	public final String proteinAt(int offset) {
		if(offset < 0) {
			throw new RuntimeException("In FASTAFile.getProtein(int offset), offest = " + offset + " is negative");
		}

		// Search boundaries.
		int current = 0;
		int max = entries.size();

		// Finds the last entry whose offset is at or below offset. This relies on entries growing
		// in offset order, which addProtein's appends guarantee. An offset before the first
		// protein maps to the first entry.
		while (max - current > 1) {
			int middle = (max + current) / 2;
			ProteinEntry middleEntry = entries.get(middle);

			if (middleEntry.offset > offset) {
				max = middle;
			} else {
				current = middle;
			}
		}

		return entries.get(current).name;
	}

	/**
	 * Appends one protein's sequence (with name/offset record) and, with initial methionine
	 * trimming, also the sequence after the methionine up to the digestion limits.
	 */
	private void addProtein(String name, String sequence) {
		ProteinEntry entry = new ProteinEntry();
		entry.name = name;
		// Offset of the protein's first residue in sequences.
		entry.offset = sequenceBuilder.length();

		sequenceBuilder.append(sequence);
		sequenceBuilder.append("[");
		headerBuilder.append(sequence);
		headerBuilder.append("[");

		entries.add(entry);

		SearchParams.EnzymeSpec enzyme1 = config.enzymes.get(0);
		SearchParams.EnzymeSpec enzyme2 = null;

		// Second enzyme, if configured.
		if (config.enzymes.size() == 2) {
			enzyme2 = config.enzymes.get(1);
		}

		char firstResidue = sequence.charAt(0);

		if(config.clipNTermMet && firstResidue == 'M' && sequence.length() > minLength) {
			int endIndex = 1;

			// The methionine is excluded, so letters[k] is sequence character k + 1.
			byte[] letters = sequence.substring(1).getBytes(StandardCharsets.US_ASCII);

			// Find where the peptide following the methionine ends.
			int siteCount1 = 0, siteCount2 = 0;
			for(; endIndex < letters.length; endIndex++) {
				boolean isSite1 = false, isSite2 = false;

				isSite1 = enzyme1.cTerm ? cutSites1[letters[endIndex - 1] & 255] && !noCutSites1[letters[endIndex] & 255] : cutSites1[letters[endIndex] & 255] && !noCutSites1[letters[endIndex - 1] & 255];

				if (enzyme2 != null) {
					isSite2 = enzyme2.cTerm ? cutSites2[letters[endIndex - 1] & 255] && !noCutSites2[letters[endIndex] & 255] : cutSites2[letters[endIndex] & 255] && !noCutSites2[letters[endIndex - 1] & 255];
				}

				// With enzyme termini required, stop at a cleavage site once endIndex reaches
				// maxLength or a cleavage count reaches its enzyme's limit. Otherwise stop
				// at maxLength.
				if (config.numEnzymeTermini > 0 ? (enzyme2 == null ? isSite1 && (endIndex >= maxLength || siteCount1 >= enzyme1.missedCleavages) : (isSite1 || isSite2) && (endIndex >= maxLength || siteCount1 >= enzyme1.missedCleavages || siteCount2 >= enzyme2.missedCleavages)) : endIndex >= maxLength) {
					break;
				}

				if (isSite1) {
					siteCount1++;
				}

				if (isSite2) {
					siteCount2++;
				}
			}

			// Add the trimmed entry; skip the methionine.
			ProteinEntry trimmedEntry = new ProteinEntry();
			trimmedEntry.name = name;
			trimmedEntry.offset = sequenceBuilder.length();

			// Each appended piece has the same length in sequences and headers ("-[" against
			// letter plus '['), so offsets into sequences index headers too.
			sequenceBuilder.append(sequence.substring(1, endIndex + 1));

			headerBuilder.append((char) (sequence.charAt(1) - 32)).append(sequence, 2, endIndex + 1);

			// Account for offsets in peptide database.
			if(endIndex < letters.length) {
				sequenceBuilder.append("-[");
				headerBuilder.append((char) letters[endIndex]);
				headerBuilder.append("[");
			} else {
				sequenceBuilder.append("[");
				headerBuilder.append("[");
			}

			entries.add(trimmedEntry);
		}
	}

	/** Rethrows any throwable without declaring it. */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
