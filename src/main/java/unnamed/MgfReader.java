/*
 * Reads an MGF text file into memory and turns each spectrum block into a Spectrum3 object, filled
 * in parallel on a caller-supplied executor. load must run before parse, since parse works only on
 * the byte array load fills. parse first finds where each block's header begins, then splits the
 * blocks into 2 × threadCount index ranges. Each task parses header lines, peak lines and the
 * title for its own range and writes only those slots of the shared per-spectrum arrays, so tasks
 * never write the same element.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MgfReader {
   /**
    * Filled by parse in file order, one entry per line that starts with 'B'.
    */
   public Spectrum3[] spectra;
   private final File file;
   /**
    * Whole file content; parse may replace it with a copy that has '#' comments removed.
    */
   private byte[] fileBytes;
   private int spectrumCount;
   private int[] scanNumbers;
   private byte[] charges;
   private double[] precursorMz;
   /**
    * Byte offset just past the newline of each 'B' line, so the first header line of each spectrum
    * starts here.
    */
   private int[] spectrumOffsets;
   private double[] retentionTimes;
   private float[] precursorIntensities;
   private static final Pattern ionMobilityPattern = Pattern.compile("1/K0=([0-9.]+)");
   /**
    * Captures the digits after "Cmpd", e.g. "Cmpd 512, ..." gives 512.
    */
   private static final Pattern cmpdPattern = Pattern.compile("Cmpd[ \t]+([0-9]+)");

   public MgfReader(File file) {
      this.file = file;
   }

   public void load() {
      try {
         DataInputStream inputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(this.file), 16777216));
         // The array size comes from the file length cast to int.
         this.fileBytes = new byte[(int)this.file.length()];
         inputStream.read(this.fileBytes);
         inputStream.close();
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * maxCharge is passed to chargeAdjustedMz to set the upper m/z bound for kept peaks; every
    * exception, including one from a worker task, leaves as an unchecked throwable.
    */
   public void parse(ExecutorService service, String sourceName, int threadCount, byte maxCharge) {
      try {
         int hasComment = 0;
         byte[] bytes;
         int length = (bytes = this.fileBytes).length;

         // look for any '#' character
         for(int k = 0; k < length; ++k) {
            if (bytes[k] == 35) {
               hasComment = 1;
               break;
            }
         }

         if (hasComment != 0) {
            // Removes each '#' through the end of its line, including one line-break character, so
            // comment lines disappear before offsets are computed.
            this.fileBytes = (new String(this.fileBytes, StandardCharsets.UTF_8)).replaceAll("#[^\r\n]*[\r\n]", "").getBytes(StandardCharsets.UTF_8);
         }

         // record the offset after each line starting with 'B' (BEGIN IONS)
         int afterBegin = 0;
         ArrayList<Integer> offsets = new ArrayList();

         int k;
         for(k = 0; k < this.fileBytes.length; ++k) {
            // A 'B' (66) counts only at file start or right after '\n' (10); the offset is
            // recorded at the following newline, pointing at the next line.
            if (this.fileBytes[k] == 66 && (k == 0 || this.fileBytes[k - 1] == 10)) {
               afterBegin = 1;
            } else if (this.fileBytes[k] == 10) {
               if (afterBegin != 0) {
                  offsets.add(k + 1);
               }

               afterBegin = 0;
            }
         }

         this.spectrumCount = offsets.size();
         this.spectrumOffsets = new int[this.spectrumCount];
         this.scanNumbers = new int[this.spectrumCount];
         this.precursorMz = new double[this.spectrumCount];
         this.charges = new byte[this.spectrumCount];
         this.spectra = new Spectrum3[this.spectrumCount];
         this.retentionTimes = new double[this.spectrumCount];
         this.precursorIntensities = new float[this.spectrumCount];

         for(k = 0; k < this.spectrumCount; ++k) {
            this.spectrumOffsets[k] = (Integer)offsets.get(k);
         }

         ArrayList<Future> futures = new ArrayList();

         // Twice as many tasks as threads, for finer load balancing.
         for(k = 0; k < threadCount << 1; ++k) {
            var task = new Runnable() {
               // t is set to this reader before submission; results go to t.spectra.
               MgfReader t;
               int start;
               int end;

               @Override
               public final void run() {
                  // Peak buffer reused across the task's spectra, grown by doubling and never
                  // shrunk.
                  float[] peaks = new float[1024];

                  for(int index = this.start; index < this.end; ++index) {
                     // A spectrum's region ends where the next one's header begins, or at the file
                     // length for the last spectrum.
                     int stop = index == MgfReader.this.spectrumCount - 1 ? (int)MgfReader.this.file.length() : MgfReader.this.spectrumOffsets[index + 1];
                     ArrayList<Integer> attributes = new ArrayList();
                     boolean attributeFlag = false;
                     attributes.add(MgfReader.this.spectrumOffsets[index]);

                     // collect line ends while lines contain '='
                     int i;
                     // Header lines are those containing '=' (61); the first line without '=' ends
                     // the header, and each header line's newline index is added as a boundary.
                     for(i = MgfReader.this.spectrumOffsets[index]; i < stop; ++i) {
                        if (MgfReader.this.fileBytes[i] == 10) {
                           if (!attributeFlag) {
                              break;
                           }

                           attributes.add(i);
                           attributeFlag = false;
                        } else if (MgfReader.this.fileBytes[i] == 61) {
                           attributeFlag = true;
                        }
                     }

                     String title = "";

                     String line;
                     for(i = 1; i < attributes.size(); ++i) {
                        // Each slice runs from one boundary to the next; trim drops the leading
                        // newline and trailing whitespace.
                        line = (new String(MgfReader.this.fileBytes, (Integer)attributes.get(i - 1), (Integer)attributes.get(i) - (Integer)attributes.get(i - 1))).trim();
                        if (line.startsWith("TITLE=")) {
                           title = line.substring(6).trim();
                        } else if (line.startsWith("CHARGE=")) {
                           try {
                              // Drops the last character, so "CHARGE=2+" gives 2; an unparsable
                              // value leaves charge 0.
                              MgfReader.this.charges[index] = Byte.parseByte(line.substring(7, line.length() - 1));
                           } catch (NumberFormatException e) {
                              MgfReader.this.charges[index] = 0;
                           }
                        } else if (line.startsWith("PEPMASS=")) {
                           // Takes the first whitespace-separated field as m/z and an optional
                           // second field as precursor intensity, e.g. "PEPMASS=523.27 1.5e5".
                           MgfReader.this.precursorMz[index] = Double.parseDouble(line.substring(8).split("[ \t]+")[0]);
                           if (line.substring(8).split("[ \t]+").length > 1) {
                              MgfReader.this.precursorIntensities[index] = Float.parseFloat(line.substring(8).split("[ \t]+")[1]);
                           }
                        } else if (line.startsWith("RTINSECONDS=")) {
                           // Seconds are converted to minutes, e.g. 1800 becomes 30.0.
                           MgfReader.this.retentionTimes[index] = Double.parseDouble(line.substring(12)) / 60.0;
                        }
                     }

                     // peak lines run until "EN" (END IONS)
                     i = (Integer)attributes.get(attributes.size() - 1) + 1;
                     StringBuilder peaksBuilder = new StringBuilder();

                     // Copies bytes until an 'E' (69) followed by 'N' (78), the start of "END
                     // IONS".
                     while(MgfReader.this.fileBytes[i] != 69 || MgfReader.this.fileBytes[i + 1] != 78) {
                        peaksBuilder.append((char)MgfReader.this.fileBytes[i]);
                        ++i;
                     }

                     // A blank peak section yields zero peaks instead of one empty string.
                     String[] peakStrings = peaksBuilder.toString().isBlank() ? new String[0] : peaksBuilder.toString().trim().split("[\n\r]+");

                     // Doubles until two floats per peak line fit, e.g. 600 lines need 1200, so
                     // 1024 grows to 2048.
                     while(peaks.length < peakStrings.length << 1) {
                        peaks = new float[peaks.length << 1];
                     }

                     for(int j = 0; j < peakStrings.length; ++j) {
                        String[] fields = peakStrings[j].trim().split("[ \t]+");
                        peaks[j << 1] = Float.parseFloat(fields[0]);
                        peaks[(j << 1) + 1] = Float.parseFloat(fields[1]);
                     }

                     int peaksLen = peakStrings.length << 1;
                     float ionMobility = -1.0F;
                     // "Cmpd "-style titles give the scan from the Cmpd number and may carry an
                     // ion mobility after "1/K0="; without it, ionMobility stays -1.
                     if (title.startsWith("Cmpd ")) {
                        String message;
                        Matcher matcher;
                        if ((matcher = MgfReader.cmpdPattern.matcher(title)).find()) {
                           MgfReader.this.scanNumbers[index] = Integer.parseInt(matcher.group(1));
                           if ((matcher = MgfReader.ionMobilityPattern.matcher(title)).find()) {
                              ionMobility = Float.parseFloat(matcher.group(1));
                           }
                        } else {
                           message = "Could not get the Cmpd number from ";
                           message = message + title;
                           throw new RuntimeException(message);
                        }
                     } else if (title.split("\\.").length > 3) {
                        String[] titleParts = title.split("\\.");
                        MgfReader.this.scanNumbers[index] = Integer.parseInt(titleParts[2]);
                     } else {
                        line = "Could not parse the MGF title: ";
                        line = line + title;
                        throw new RuntimeException(line);
                     }

                     // The scan number also serves as the spectrum's string identifier.
                     this.t.spectra[index] = new Spectrum3(peaksLen / 2, sourceName, MgfReader.this.scanNumbers[index], "" + MgfReader.this.scanNumbers[index], MgfReader.this.charges[index], MgfReader.this.retentionTimes[index], MgfReader.this.precursorMz[index], MgfReader.this.precursorIntensities[index], ionMobility, SearchParams.ActivationType.UNKNOWN, "");
                     int peakIndex = 0;
                     double precursorAdjustedMz = SpectrumFileProcessor.chargeAdjustedMz(MgfReader.this.precursorMz[index], MgfReader.this.charges[index], maxCharge);

                     // keep peaks with positive intensity and m/z between 10 and the precursor bound
                     for(int j = 0; j < peaksLen; ++j) {
                        // The extra increment makes j visit only odd slots: j holds intensity and
                        // j - 1 holds m/z, so pair 0 is checked at j = 1.
                        ++j;
                        if (peaks[j] > 0.001 && peaks[j - 1] > 10.0 && peaks[j - 1] < precursorAdjustedMz) {
                           this.t.spectra[index].peakMz[peakIndex] = peaks[j - 1];
                           this.t.spectra[index].peakIntensities[peakIndex] = peaks[j];
                           ++peakIndex;
                        }
                     }

                     // When filtering dropped peaks, both arrays are replaced through copyPrefix
                     // with the kept count, so their lengths match the kept peaks.
                     if (peakIndex < this.t.spectra[index].peakMz.length) {
                        this.t.spectra[index].peakMz = SpectrumFileProcessor.copyPrefix(this.t.spectra[index].peakMz, peakIndex);
                        this.t.spectra[index].peakIntensities = SpectrumFileProcessor.copyPrefix(this.t.spectra[index].peakIntensities, peakIndex);
                     }
                  }

               }
            };
            // The long arithmetic avoids int overflow; with 10 spectra and 2 threads, the four
            // ranges are 0–2, 2–5, 5–7 and 7–10.
            int startIndex = (int)((long)this.spectrumCount * (long)k / (long)(2 * threadCount));
            int endIndex = (int)((long)this.spectrumCount * (long)(k + 1) / (long)(2 * threadCount));
            task.t = this;
            task.start = startIndex;
            task.end = endIndex;
            futures.add(service.submit(task));
         }

         // Waits for every task; a failure surfaces here as an ExecutionException and is rethrown
         // below.
         for (Future future : futures) {
            future.get();
         }

      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // rethrows any throwable without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
