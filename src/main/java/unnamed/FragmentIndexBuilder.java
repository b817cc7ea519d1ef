/*
 * Builds, stores and reloads a binned fragment-ion index for a peptide list. For each peptide,
 * cumulative residue masses become fragment masses, and each mass is placed in a bin of fixed
 * width and packed with its peptide position into a 64-bit key. buildIndex loads the peptides,
 * then either finds a full set of matching .fragindex piece files or calls writeFragmentFiles.
 * writeFragmentFiles splits peptides into pieces by estimated key count, counts and then fills
 * bins in parallel tasks, and writes one file per piece. loadPiece reads one piece's per-bin
 * counts and key bytes into memory, and releaseBinData drops them; the counting and filling passes
 * must choose identical bins because the counts size the key arrays.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.FileSystems;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class FragmentIndexBuilder {

	private final SearchParams params;

	/**
	 * Peptide list loaded by buildIndex; its starts, lengths, masses and data arrays feed every
	 * binning pass.
	 */
	public PeptideIndexLoader index;

	//Number of pieces
	int pieceCount;
	
	/**
	 * Bin width in mass units; buildIndex sets it from params, and it is then replaced by the
	 * value stored in any matching or loaded piece file.
	 */
	double binWidth;
	
	/**
	 * Number of bins; buildIndex derives it from the last peptide mass, and loadPiece replaces it
	 * with the count stored in the file.
	 */
	int binCount;
	
	long totalLength;
	
	/**
	 * One file per piece, indexed by piece number.
	 */
	File[] pieceFiles;
	
	/**
	 * First peptide index of each piece; each piece starts where the previous one ends.
	 */
	int[] pieceStarts;
	
	/**
	 * Exclusive end peptide index of each piece; when pieces are built here, the last end is the
	 * peptide count.
	 */
	int[] pieceEnds;

	//Number of fragments in each bin
	int[] binFragmentCounts;
	
	int[] binOffsets;
	
	/**
	 * Raw key bytes of the loaded piece, one array per bin holding binFragmentCounts[i] big-endian
	 * longs.
	 */
	private ArrayList<byte[]> binData;
	
	FragmentIndexBuilder(SearchParams params) {
		this.params = params;
	}
	
	/**
	 * Used to compare a file's leading parameters hash without parsing the rest; any I/O error,
	 * including a file shorter than four bytes, yields null.
	 */
	static Integer readIntFromFile(String path) { //Reads a single integer from the file specified by a path, return null on error
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)))) {
			return in.readInt();
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * deltaMass is the fractional part of a scaled mass in [0,1), so deltaMass*128 truncates to
	 * 0..127. For position 5, ion 6, length 3 and fraction 0.25 the key is 0x2001030600000005.
	 */
	private static long encodeKey(int position, int ionId, int fragLength, double deltaMass) { //Encodes data about a (theoretical) fragment ion into a 64-bit integer value (64 bits: <delta mass: 8 bits> <reserved: 7 bits> <flag: 1 bit> <fragment length: 8 bits> <ion type: 8 bits> <position: 32 bits>)

		long result = (long)position; //Position
				
		result |= (long)((byte)ionId) << 32; //Ion type
		
		result |= (long)((byte)fragLength) << 40; //Fragment length
		
		result |= ((long)0x1) << 48; //Flag bit
		
		result |= (long)((byte)(deltaMass*128)) << 56; //Delta mass
		
		return result;
	}
	
	/*
	 * Decodes the critical bits of information contained in a 64-bit integer encoded by encodeKey and stores the values in a new FragmentKey instance.
	 */
	public static FragmentKey decodeKey(long key) {
		
		// Unsigned shifts followed by byte casts select single bytes. Bit 56 goes to fraction, bit
		// 40 to residueIndex and bit 32 to ionId. The flag bit and the reserved bits are not
		// decoded.
		FragmentKey result = new FragmentKey((int)key, (byte)(key >>> 56), (byte)(key >>> 40), (byte)(key >>> 32));
		
		return result;
	}
	
	/**
	 * Starting from initialDelta, adds residues from the last one backwards, giving at most
	 * length-1 keys; each key records the index of the residue just added. output[bin] must
	 * already have room at binOffsets[bin], which serves as the per-bin write cursor.
	 */
	static void addForwardIons(double initialDelta, IonType type, long[][] output, int[] binOffsets, int index, int length, float[] mods, byte[] peptide, SearchParams params, double binWidth) {
		
		double delta = initialDelta;
		for (int i = 0; i < length-1; i++) {

			delta += params.residueMassTable[peptide[length-1-i]-'A'] + mods[length-1-i];
			
			// Sums that are still zero or negative, which can happen when initialDelta is
			// negative, produce no key.
			if (delta > 0) {
				// With binWidth 0.5 and delta 250.3, scaled is 500.6, so the bin is 500 and the
				// fraction about 0.6, which encodeKey stores as 76.
				double scaled = delta/binWidth;
				int bin = (int)scaled;
				double fraction = scaled - bin;
				
				// Post-increment returns the next free slot in this bin and moves the cursor on.
				int outputIndex = binOffsets[bin]++;
				
				output[bin][outputIndex] = encodeKey(index, type.ionId, length-1-i, fraction);
			}
		}
	}
	
	/**
	 * Only for flagged peptides: adds residues from the last one backwards for i from 0 to lowestK
	 * inclusive, that is lowestK+1 steps. lowestK is the entry findFirstSet reports for the
	 * peptide's flag row.
	 */
	static void addForwardIonsFlagged(double initialDelta, IonType type, long[][] output, int[] binOffsets, int index, int length, float[] mods, byte[] peptide, SearchParams params, double binWidth, PeptideIndexLoader peptides) {
		
		double delta = initialDelta;

		if (peptides.flags[index]) {
			
			int lowestK = ModificationEnumerator.findFirstSet(peptides.flagMatrix[index], false);
			
			for (int i = 0; i <= lowestK; i++) {
				
				delta += params.residueMassTable[peptide[length-1-i]-'A'] + mods[length-1-i];
				
				if (delta > 0) {
					double scaled = delta/binWidth;
					int bin = (int)scaled;
					double fraction = scaled - bin;
					
					int outputIndex = binOffsets[bin]++;
					
					output[bin][outputIndex] = encodeKey(index, type.ionId, length-i-1, fraction);
				}
			}
		}
	}
	
	/**
	 * Adds residues from the first onward and bins delta itself; the stored residue index is i,
	 * the last residue of the prefix.
	 */
	static void addReverseIons(double initialDelta, IonType type, long[][] output, int[] binOffsets, int index, int length, float[] mods, byte[] peptide, SearchParams params, double binWidth) {

		double delta = initialDelta;

		for (int i = 0; i < length-1; i++) {
			delta += params.residueMassTable[peptide[i]-'A'] + mods[i];
			
			if (delta > 0) {
				double scaled = delta/binWidth;
				int bin = (int)scaled;
				double fraction = scaled - bin;
				
				int outputIndex = binOffsets[bin]++;
				
				output[bin][outputIndex] = encodeKey(index, type.ionId, i, fraction);
			}
		}
	}
	
	/**
	 * For flagged peptides, the first lowestK residues only build up delta. Keys are written for
	 * prefixes ending at residues lowestK through length-2, so shorter prefixes are never indexed.
	 */
	static void addReverseIonsFlagged(double initialDelta, IonType type, long[][] output, int[] binOffsets, int index, int length, float[] mods, byte[] peptide, SearchParams params, double binWidth, PeptideIndexLoader peptides) {

		double delta = initialDelta;
		
		if (peptides.flags[index]) {

			int lowestK = ModificationEnumerator.findFirstSet(peptides.flagMatrix[index], true);
			
			for (int i = 0; i < lowestK; i++) {
				delta += params.residueMassTable[peptide[i]-'A'] + mods[i];
			}
			
			for (int i = lowestK; i < length-1; i++) {
				delta += params.residueMassTable[peptide[i]-'A'] + mods[i];
				
				if (delta > 0) {
					double scaled = delta/binWidth;
					int bin = (int)scaled;
					double fraction = scaled - bin;
					
					int outputIndex = binOffsets[bin]++;
					
					output[bin][outputIndex] = encodeKey(index, type.ionId, i, fraction);
				}
			}
		}
	}
	
	/**
	 * For flagged peptides, writes one key per entry of params.yTypeMasses, at the peptide mass
	 * plus ammonia, hydrogen and that cap mass. Every such key is tagged with params.yIonType and
	 * residue index 127 rather than a real residue, and there is no positive-mass test.
	 */
	static void addShiftedIons(PeptideIndexLoader peptides, long[][] output, int[] binOffsets, int index, SearchParams params, double binWidth) {
		if (peptides.flags[index]) {
			double oMass = peptides.masses[index] + params.ammoniaMass + params.hydrogenMass;

			for (double capMass : params.yTypeMasses) {
				double scaled = (oMass + capMass)/binWidth;
				int bin = (int)scaled;
				double fraction = scaled - bin;

				int outputIndex = binOffsets[bin]++;

				output[bin][outputIndex] = encodeKey(index, params.yIonType.ionId, 127, fraction);
			}
		}
	}

	/**
	 * Sums residue plus modification masses onto the same constant IonType uses as the y offset;
	 * mods must be at least as long as peptide.
	 */
	private static double peptideMass(byte[] peptide, float[] mods, SearchParams params) { //Calculates the mass of a peptide
		double result = 18.01056480407715;
		for (int i = 0; i < peptide.length; i++) result += params.residueMassTable[peptide[i] - 'A'] + mods[i];
		return result;
	}

	/*
	 * Adds the complement ions of a peptide to their bins
	 */
	static void addComplementIonsFlagged(double initialDelta, IonType type, long[][] output, int[] binOffsets, int index, int length, float[] mods, byte[] peptide, SearchParams params, double binWidth, PeptideIndexLoader peptides) {

		// Unflagged peptides contribute nothing.
		if (!peptides.flags[index]) return;

		double oMass = peptideMass(peptide, mods, params);

		double delta = initialDelta;

		for (int i = 0; i < length - 1; i++) {

			delta += params.residueMassTable[peptide[i] - 'A'] + mods[i];

			if (delta > 0) {
				// Bins the mass left after the prefix; for example, a peptide mass of 1000 and a
				// prefix sum of 200 land at 800.
				double scaled = (oMass - delta)/binWidth;
				int bin = (int)scaled;
				double fraction = scaled - bin;

				int outputIndex = binOffsets[bin]++;

				output[bin][outputIndex] = encodeKey(index, type.ionId, i, fraction);
			}
		}
	}

	/**
	 * Adds residues from the first onward but bins oMass - delta. writeFragmentFiles uses this
	 * routine with nTermIons, and countFragments' first loop counts the same bins.
	 */
	static void addComplementIons(double initialDelta, IonType type, long[][] output, int[] binOffsets, int index, int length, float[] mods, byte[] peptide, SearchParams params, double binWidth) {

		double oMass = peptideMass(peptide, mods, params);
		
		double delta = initialDelta;

		for (int i = 0; i < length-1; i++) {

			delta += params.residueMassTable[peptide[i]-'A'] + mods[i];

			if (delta > 0) {
				double scaled = (oMass - delta)/binWidth;
				int bin = (int)scaled;
				double fraction = scaled - bin;
				int outputIndex = binOffsets[bin]++;

				output[bin][outputIndex] = encodeKey(index, type.ionId, i, fraction);
			}
		}
	}
	
	/**
	 * Mirror of addComplementIons: adds residues from the last one backwards, records residue
	 * index length-1-i and bins oMass - delta; countFragments' second loop counts these bins.
	 */
	static void addReverseComplementIons(double initialDelta, IonType type, long[][] output, int[] binOffsets, int index, int length, float[] mods, byte[] peptide, SearchParams params, double binWidth) {
		
		double oMass = peptideMass(peptide, mods, params);
		
		double delta = initialDelta;

		for (int i = 0; i < length-1; i++) {

			delta += params.residueMassTable[peptide[length-1-i]-'A'] + mods[length-1-i];

			if (delta > 0) {
				double scaled = (oMass - delta)/binWidth;
				int bin = (int)scaled;
				double fraction = scaled - bin;
				int outputIndex = binOffsets[bin]++;

				output[bin][outputIndex] = encodeKey(index, type.ionId, length-1-i, fraction);
			}
		}
	}
	
	/**
	 * Same as addReverseComplementIons, but returns at once for unflagged peptides.
	 */
	static void addReverseComplementIonsFlagged(double initialDelta, IonType type, long[][] output, int[] binOffsets, int index, int length, float[] mods, byte[] peptide, SearchParams params, double binWidth, PeptideIndexLoader peptides) {

		if (!peptides.flags[index]) return;
		
		double oMass = peptideMass(peptide, mods, params);
	
		double delta = initialDelta;

		for (int i = 0; i < length-1; i++) {

			delta += params.residueMassTable[peptide[length-1-i]-'A'] + mods[length-1-i];

			if (delta > 0) {
				double scaled = (oMass - delta)/binWidth;
				int bin = (int)scaled;
				double fraction = scaled - bin;
				
				int outputIndex = binOffsets[bin]++;

				output[bin][outputIndex] = encodeKey(index, type.ionId, length-1-i, fraction);
			}
		}
	}

	/*
	 * Counts the number of fragment ions falling into each bin
	 */
	static void countFragments(ArrayList<IonType> forward, ArrayList<IonType> reverse, int start, int end, int[] binCounts, PeptideIndexLoader peptides, SearchParams params, double binWidth) {

		// For peptides start..end-1, increments binCounts exactly where addComplementIons (forward
		// list) and addReverseComplementIons (reverse list) later write, so the counts size each
		// bin's key array. Any change to masses, residue order or the delta > 0 test must be made
		// in both places, or key arrays overflow or keep zero slots.
		for (int i = start; i < end; i++) {

			int pepLoc = peptides.starts[i];
			// lengths packs the residue count in its top 8 bits and a modification index in the
			// low 24; for example, 0x0A000003 means 10 residues with modification index 3.
			byte pepLen = (byte)(peptides.lengths[i] >>> 24);
			int modIndex = peptides.lengths[i] & 0xFFFFFF;

			float[] mods = peptides.scorer.computeFragmentMasses(pepLoc, pepLen, peptides.data, modIndex);

			// Copied so toggleTerminalCase can rewrite the terminal bytes without touching the
			// shared data array.
			byte[] peptide = Arrays.copyOfRange(peptides.data, pepLoc, pepLoc + pepLen);

			toggleTerminalCase(peptide);

			double oMass = peptideMass(peptide, mods, params);
			
			for (IonType type : forward) {
				double delta = type.massOffset;
				for (int j = 0; j < pepLen - 1; j++) {
					delta += params.residueMassTable[peptide[j] - 'A'] + mods[j];
					if (delta > 0) {
						// Same expression and truncation as in the add routines, so both passes
						// pick the same bin.
						int bin = (int) ((oMass - delta) / binWidth);
						binCounts[bin]++;
					}
				}
			}
			
			for (IonType type : reverse) {
				double delta = type.massOffset;
				for (int j = 0; j < pepLen - 1; j++) {
					delta += params.residueMassTable[peptide[pepLen - 1 - j] - 'A'] + mods[pepLen - 1 - j];
					if (delta > 0) {
						int bin = (int) ((oMass - delta) / binWidth);
						binCounts[bin]++;
					}
				}
			}
		}
	}

	/**
	 * Counting counterpart restricted to flagged peptides. It bins the same complement masses as
	 * countFragments, matching addComplementIonsFlagged and addReverseComplementIonsFlagged.
	 */
	static void countFragmentsFlagged(ArrayList<IonType> forward, ArrayList<IonType> reverse, int start, int end, int[] binCounts, PeptideIndexLoader peptides, SearchParams params, double binWidth) {

		for (int i = start; i < end; i++) {

			if (!peptides.flags[i]) continue;

			int pepLoc = peptides.starts[i];
			byte pepLen = (byte)(peptides.lengths[i] >>> 24);
			int modIndex = peptides.lengths[i] & 0xFFFFFF;

			float[] mods = peptides.scorer.computeFragmentMasses(pepLoc, pepLen, peptides.data, modIndex);

			byte[] peptide = Arrays.copyOfRange(peptides.data, pepLoc, pepLoc + pepLen);

			toggleTerminalCase(peptide);
			
			double oMass = peptideMass(peptide, mods, params);
			
			for (IonType type : forward) {
				double delta = type.massOffset;
				for (int j = 0; j < pepLen - 1; j++) {
					delta += params.residueMassTable[peptide[j] - 'A'] + mods[j];
					if (delta > 0) {
						int bin = (int) ((oMass - delta) / binWidth);
						binCounts[bin]++;
					}
				}
			}
			
			for (IonType type : reverse) {
				double delta = type.massOffset;
				for (int j = 0; j < pepLen - 1; j++) {
					delta += params.residueMassTable[peptide[pepLen - 1 - j] - 'A'] + mods[pepLen - 1 - j];
					if (delta > 0) {
						int bin = (int) ((oMass - delta) / binWidth);
						binCounts[bin]++;
					}
				}
			}
		}
	}

	/**
	 * Bytes already within 'A'-'Z' are left unchanged; an empty array throws
	 * ArrayIndexOutOfBoundsException at the first access.
	 */
	static void toggleTerminalCase(byte[] peptide) { //Shifts the first and last residue by 32 so that they fall back into the 'A'-'Z' range
		if (peptide[0] < 'A') {
			peptide[0] += 32;
		} else if (peptide[0] > 'Z') {
			peptide[0] -= 32;
		}
		if (peptide[peptide.length - 1] < 'A') {
			peptide[peptide.length - 1] += 32;
			return;
		}
		if (peptide[peptide.length - 1] > 'Z') {
			peptide[peptide.length - 1] -= 32;
		}
	}

	/**
	 * ionId is the value encodeKey stores: 0 to 10 come from the fixed names, and 11 and 12 mark
	 * custom types on the n-terminal and other side.
	 */
	public static final class IonType { //Class representing an ion type to be considered for fragment index

		byte ionId;

		boolean isBIon; //True if the ion type contains the n-terminal fragment, otherwise false.

		boolean isPrecursor;

		boolean lossAllowed;

		double massOffset; //Number to be added to the summed residue masses of an ion

		boolean isDerived;

		String ionName;

		/**
		 * Builds one of the fixed named types; an unknown name throws NullPointerException
		 * carrying that name.
		 */
		public IonType(String type) {
	
			switch (type) {
				case "a":
					ionId = 0; 
					isBIon = true;
					isPrecursor = false;
					lossAllowed = false;
					massOffset = -27.99591562;
					ionName = type;
					isDerived = false;
					break;
				case "b":
					ionId = 1;
					isBIon = true;
					isPrecursor = false;
					lossAllowed = false;
					massOffset = 0d;
					ionName = type;
					isDerived = false;
					break;
				case "c":
					ionId = 2;
					isBIon = true;
					isPrecursor = false;
					lossAllowed = false;
					massOffset = 17.0265491;
					ionName = type;
					isDerived = false;
					break;
				case "b-18":
					ionId = 3;
					isBIon = true;
					isPrecursor = false;
					lossAllowed = false;
					massOffset = -18.01056480407715;
					ionName = type;
					isDerived = false;
					break;
				case "b~":
					ionId = 4;
					isBIon = true;
					isPrecursor = false;
					lossAllowed = true;
					massOffset = 203.07937;
					ionName = type;
					isDerived = true;
					break;
				case "x":
					ionId = 5;
					isBIon = false;
					isPrecursor = false;
					lossAllowed = false;
					massOffset = 43.98982924;
					ionName = type;
					isDerived = false;
					break;
				case "y":
					ionId = 6;
					isBIon = false;
					isPrecursor = false;
					lossAllowed = false;
					massOffset = 18.01056480407715;
					ionName = type;
					isDerived = false;
					break;
				case "z":
					ionId = 7;
					isBIon = false;
					isPrecursor = false;
					lossAllowed = false;
					massOffset = 1.991840615;
					ionName = type;
					isDerived = false;
					break;
				case "y-18":
					ionId = 8;
					isBIon = false;
					isPrecursor = false;
					lossAllowed = false;
					massOffset = 0d;
					ionName = type;
					isDerived = false;
					break;
				case "y~":
					ionId = 9;
					isBIon = false;
					isPrecursor = false;
					lossAllowed = true;
					massOffset = 221.08993396961213;
					ionName = type;	
					isDerived = true;
					break;
				case "Y":
					ionId = 10;
					isBIon = false;
					isPrecursor = true;
					lossAllowed = true;
					massOffset = 0d;
					ionName = type;
					isDerived = false;
					break;
				default:
					throw new NullPointerException("Could not recognize the ion type " + type + ".");
			}
		}

		/**
		 * Custom ion with a caller-given offset; isBIon picks id 11, otherwise 12, so every custom
		 * type on one side shares an id.
		 */
		public IonType(String ionTypeName, double massOffset, boolean isBIon) {

			if (isBIon) ionId = 11;
			else ionId = 12;
			this.isBIon = isBIon;

			isPrecursor = false;
			lossAllowed = false;
			isDerived = false;
			this.massOffset = massOffset;
			ionName = ionTypeName;
		}

		/**
		 * For y~ the stored offset is the given one plus two fixed constants, while for b~ it is
		 * taken unchanged. For any other name ionId stays at its default 0, the same id as the a
		 * ion.
		 */
		public IonType(String type, double massOffset) { //Constructor used where only the massOffset of a b~ or y~ ion is known; other types are left unset

			switch (type) {
				case "y~":
					ionId = 9; 
					isBIon = false;
					isPrecursor = false;
					lossAllowed = true;
					this.massOffset = massOffset + 17.00273895263672 + 1.0078250169754028;
					ionName = type;	
					isDerived = true;
					break;
				case "b~":
					ionId = 4;
					isBIon = true;
					isPrecursor = false;
					lossAllowed = true;
					this.massOffset = massOffset;
					ionName = type;
					isDerived = true;
					break;
			}
		}
	}

	/**
	 * Loads the peptides, then looks beside the database file for .fragindex files whose leading
	 * int equals params.paramsHash. Unless every piece number 0..pieceCount-1 has such a file, the
	 * whole index is rebuilt by writeFragmentFiles.
	 */
	public void buildIndex(ExecutorService threadPool, boolean calibrated) {

		try {
			this.index = new PeptideIndexLoader(params);
			this.index.load(threadPool);

			this.binWidth = params.fragmentIndexWidth;
			
			// The bin range is set by the last entry of masses; a last mass of 5000.4 with width
			// 0.5 gives 10000 + 1 = 10001 bins.
			this.binCount = (int)(index.masses[index.masses.length-1]/binWidth) + 1;
			
			File databaseFile = new File(params.databaseName);
			String absolutePath = databaseFile.getAbsolutePath();
			// Keeps the path up to and including the last separator, which is the database file's
			// directory.
			absolutePath = absolutePath.substring(0, absolutePath.lastIndexOf(FileSystems.getDefault().getSeparator())+1);
			File dir = new File(absolutePath);
			
			for (File f : dir.listFiles()) {
				
				if (!f.getName().endsWith(".fragindex")) continue;
				
				Integer paramsHash = readIntFromFile(f.getAbsolutePath());
				// An unreadable file becomes 0 and matches only if params.paramsHash is itself 0.
				if (paramsHash == null) paramsHash = 0;
				
				if (paramsHash == params.paramsHash) {
					
					try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)))) {
					
						in.readInt(); //Parameters hash
						binWidth = in.readDouble();
						pieceCount = in.readInt();
						int pieceNumber = in.readInt();
						int pieceStart = in.readInt();
						int pieceEnd = in.readInt();
				
						// The arrays are sized from the first matching file's pieceCount; later
						// files fill their own slots, and a repeated piece number keeps the last
						// file seen.
						if (pieceFiles == null) {
							pieceFiles = new File[pieceCount];
							pieceStarts = new int[pieceCount];
							pieceEnds = new int[pieceCount];
						}
						pieceFiles[pieceNumber] = f;
						pieceStarts[pieceNumber] = pieceStart;
						pieceEnds[pieceNumber] = pieceEnd;
					
					}
				}
			}
			
			// The index counts as found only if every slot from 0 to pieceCount-1 holds a file.
			boolean indexExists = pieceFiles != null;
			
			if (pieceFiles != null) {
				for (int i = 0; i < pieceCount; i++) {
					if (pieceFiles[i] == null) {
						indexExists = false;
						break;
					}
				}
			}
			
			long indexedMemory = 0;

			if (indexExists) {
				for (int i = 0; i < pieceCount; i++) indexedMemory += pieceFiles[i].length();
			}
			
			if (indexExists) {
				System.out.printf("Fragment index pieces located: %.2f GB\n", indexedMemory/(1024*1024.*1024.));
			} else {
				System.out.println("No appropriate fragment index found!");
				writeFragmentFiles(threadPool);
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Reads piece pieceNumber, which buildIndex or writeFragmentFiles must already have recorded
	 * in pieceFiles. The header is the hash int, the width double, and the piece count, piece
	 * number, start, end and bin count ints, followed by one count int per bin and then 8 bytes
	 * per key; binWidth, pieceCount and binCount take the file's values.
	 */
	public void loadPiece(ExecutorService threadPool, int pieceNumber) {
		
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(pieceFiles[pieceNumber])))) {
			
			in.readInt(); //Parameters hash
			binWidth = in.readDouble();
			
			pieceCount = in.readInt();
			in.readInt(); //Piece number
			in.readInt(); //Piece start
			in.readInt(); //Piece end
			
			binCount = in.readInt();
			
			binData = new ArrayList<byte[]>();
			
			binFragmentCounts = new int[binCount];
			
			for (int i = 0; i < binCount; i++) {
				binFragmentCounts[i] = in.readInt();
			}
			
			for (int i = 0; i < binCount; i++) {
				binData.add(new byte[binFragmentCounts[i] << 3]); //Each encoded fragment key is 8 bytes long, counts are stored in fragments
				// readFully fails with EOFException if the file holds fewer bytes than the counts
				// promise.
				in.readFully(binData.get(i));
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	/**
	 * Must follow loadPiece, since binData is dereferenced; System.gc only requests a collection.
	 */
	public void releaseBinData() {
		for (int i = 0; i < binData.size(); i++) binData.set(i, null);
		
		binData = null;
		binFragmentCounts = null;
		
		System.gc();
	}

	/**
	 * Runs in three stages: it estimates key counts to choose piece boundaries, then counts and
	 * fills bins in 4*numThreads parallel tasks for each piece, then writes the merged piece file.
	 * It relies on index and binCount set by buildIndex.
	 */
	void writeFragmentFiles(ExecutorService threadPool) {

		try {

		long fragmentCount = 0;

		//Populate starting array and proceed with index writing

		final long[] binStarts = new long[1000];

		// binStarts[k] ends up holding the running estimate after the last peptide of thousandth k
		// of the list, giving a cumulative curve at 1000 points.
		for (int i = 0; i < index.lengths.length; i++) {

			// Estimates 2×(length-1) keys per peptide, doubled with complementIonsEnabled. A 10-residue
			// peptide gives 18, or 36.
			fragmentCount += (((byte)(index.lengths[i] >>> 24) - 1) << 1) * (params.complementIonsEnabled ? 2 : 1);

			// True at the last peptide of each thousandth; with 2000 peptides this fires at i = 1,
			// 3, 5, ..., filling slots 0, 1, 2, and so on.
			if (((i + 1)*1000l)/index.lengths.length != (i*1000l)/index.lengths.length) {

				binStarts[(int)((i*1000l)/index.lengths.length)] = fragmentCount;
			}
		}

		// Eight bytes per key, in MiB. pieceCount is the number of memoryLimit-sized pieces
		// needed, so 2500 against 1000 gives 3, and zero fragments give no pieces.
		double sizeEstimateMb = (fragmentCount << 3) / (1024 * 1024d);

		pieceCount = (int)Math.ceil(sizeEstimateMb/params.memoryLimit);
		pieceFiles = new File[pieceCount];
		pieceStarts = new int[pieceCount];
		pieceEnds = new int[pieceCount];

		for (int i = 1; i <= pieceCount; i++) {
			// Seeks the thousandth whose running count reaches i/pieceCount of the total, for
			// example one third of it for i = 1 of 3.
			int sitePiece = Arrays.binarySearch(binStarts, i*fragmentCount/pieceCount);
			// A miss returns -(p+1), where split p is the first whose count reaches the target.
			// This is then mapped back from thousandths to a peptide index.
			if (sitePiece < 0) sitePiece = -sitePiece - 1;
			// (p+1)*N/1000 is the first peptide after thousandth p, so each end is exclusive.
			pieceEnds[i-1] = (int)(((sitePiece+1l)*index.lengths.length)/1000l);
		}

		if (pieceCount - 1 >= 0) {
			// Each piece starts at the previous piece's end, and piece 0 keeps start 0.
			System.arraycopy(pieceEnds, 0, pieceStarts, 1, pieceCount-1);
			// With fewer peptides than thousandths, most binStarts slots stay 0 and the search
			// above can end the last piece short of (or past) the last peptide.
			pieceEnds[pieceCount-1] = index.lengths.length;
		}

		File fOutPath = new File(params.databaseName);

		System.out.printf("%d fragments to be indexed in %d files (%.2f GB total)\n", fragmentCount, pieceCount, sizeEstimateMb/1024d);

		String absolutePath = fOutPath.getAbsolutePath();

		int count = 1;
		// Only part 1 with this piece count is checked; if db.fasta.1.part1of3.fragindex exists,
		// this run writes db.fasta.2.part1of3.fragindex and its siblings.
		while (new File(absolutePath + "." + count + ".part1of" + pieceCount + ".fragindex").exists()) {
			count++;
		}

		absolutePath = absolutePath + "." + count + ".part";

		pieceFiles = new File[pieceCount];

		for (int piece = 0; piece < pieceCount; piece++) {

			//In each iteration of the loop, we only write a subset of the index to file.

			System.out.printf("Generating fragments file %d/%d...", piece+1, pieceCount);

			long length = pieceEnds[piece] - pieceStarts[piece];

			ArrayList<Future<ArrayList<byte[]>>> threads = new ArrayList<Future<ArrayList<byte[]>>>();

			//Start by retrieving fragment counts in each thread
			for (int partition = 0; partition < 4*params.numThreads; partition++) {

				final int myStart = pieceStarts[piece] + (int)((length*partition)/(4*params.numThreads));
				final int myEnd = pieceStarts[piece] + (int)((length*(partition+1))/(4*params.numThreads));

				threads.add(threadPool.submit(() -> {

					ArrayList<byte[]> output = new ArrayList<byte[]>();
					
					int[] binCounts = new int[binCount]; //Only counts for this thread.
					
					PeptideIndexLoader inputCopy = new PeptideIndexLoader(index, myStart, myEnd);

					// Complement indexing uses the non-labile C-terminal list; otherwise the full
					// C-terminal list is used only when a reverse index is requested, and no
					// reverse ions are used in any other case.
					ArrayList<IonType> reverse = params.complementIonsEnabled ? params.cTermIonsNonLabile : params.createReverseFragmentIndex ? params.cTermIons : new ArrayList<IonType>();
					countFragments(params.nTermIons, reverse, myStart, myEnd, binCounts, inputCopy, params, binWidth);
					
					//Done counting, now encode the keys at the bins counted (countFragments bins the
					//complement masses that addComplementIons and addReverseComplementIons encode)
					long[][] keys = new long[binCount][];
					// The arrays are sized exactly by the counting pass. offsets holds the per-bin
					// cursors that the add routines advance, so after the loop each offsets[i]
					// must equal binCounts[i].
					for (int i = 0; i < binCount; i++) keys[i] = new long[binCounts[i]];
					int[] offsets = new int[binCount];
					for (int j = myStart; j < myEnd; j++) {
						byte pepLen = (byte)(inputCopy.lengths[j] >>> 24);
						float[] mods = inputCopy.scorer.computeFragmentMasses(inputCopy.starts[j], pepLen, inputCopy.data, inputCopy.lengths[j] & 0xFFFFFF);
						byte[] peptide = Arrays.copyOfRange(inputCopy.data, inputCopy.starts[j], inputCopy.starts[j] + pepLen);
						// Same terminal normalisation as in countFragments, so both passes see
						// identical residues.
						toggleTerminalCase(peptide);
						for (IonType type : params.nTermIons) addComplementIons(type.massOffset, type, keys, offsets, j, pepLen, mods, peptide, params, binWidth);
						for (IonType type : reverse) addReverseComplementIons(type.massOffset, type, keys, offsets, j, pepLen, mods, peptide, params, binWidth);
					}
					
					for (int i = 0; i < binCount; i++) {

						// 8 bytes per counted fragment, in the order DataOutputStream.writeLong uses.
						byte[] result = new byte[binCounts[i] << 3];
						ByteBuffer.wrap(result).asLongBuffer().put(keys[i]);

						output.add(result);
					}
					
					return output;
				}));
			}
			
			//Wait for all threads to be done
			for (Future<ArrayList<byte[]>> thread : threads) thread.get();

			int[] binFragCounts = new int[binCount];
			for (Future<ArrayList<byte[]>> dataTask : threads) {
				ArrayList<byte[]> data = dataTask.get();
				// Merged count per bin across all tasks, written to the header before any key
				// bytes.
				for (int i = 0; i < binCount; i++) binFragCounts[i] += data.get(i).length / 8;
			}

			File fOut = new File(absolutePath + (piece + 1) + "of" + pieceCount + ".fragindex");
			pieceFiles[piece] = fOut;

			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fOut), (1 << 26))); //Use a 64 MB buffer

			// This header layout is read back by buildIndex and loadPiece; the hash comes first
			// because readIntFromFile reads only that int.
			out.writeInt(params.paramsHash);
			out.writeDouble(params.fragmentIndexWidth);

			out.writeInt(pieceCount);
			out.writeInt(piece);

			out.writeInt(pieceStarts[piece]);
			out.writeInt(pieceEnds[piece]);

			out.writeInt(binCount);

			for (int i = 0; i < binCount; i++) out.writeInt(binFragCounts[i]);

			// Within each bin, task outputs are written in partition order. Partitions cover
			// ascending peptide ranges and each task adds peptides in order, so positions within a
			// bin never decrease.
			for (int i = 0; i < binCount; i++) {
				
				for (Future<ArrayList<byte[]>> dataTask : threads) {
					
					ArrayList<byte[]> data = dataTask.get();
					out.write(data.get(i));
				}
			}

			out.close();
		}

		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	//Rethrows any throwable, checked or not, without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast erases to Throwable, so checked exceptions pass through unwrapped.
		// The declared RuntimeException return lets callers write throw rethrow(e), though the
		// method never returns.
		throw (T) thrown;
	}

	/**
	 * Decoded form of a key from decodeKey. position is the low 32 bits, fraction is the bin
	 * fraction times 128, residueIndex is the fragment length byte and ionId is the IonType id.
	 */
	final static class FragmentKey {

		final int position;
		final byte fraction;
		final byte residueIndex;
		final byte ionId;

		FragmentKey(int position, byte fraction, byte residueIndex, byte ionId) {

			this.position = position;
			this.fraction = fraction;
			this.residueIndex = residueIndex;
			this.ionId = ionId;
		}
		
	}
}
