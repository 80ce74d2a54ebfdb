/*
 * Reads a drum song XML document with a SAX parser and builds a DrumSchema of audio clips and one
 * rhythm, plus the tempo. All parsing runs inside the constructor, so getSchema and getBpm are
 * meant to be read after construction. startElement and endElement work together through a stack
 * of open element names and a text buffer, which tell endElement which value just closed and under
 * which parent. Instrument entries become DrumClip objects found in the clip search paths, and
 * each pattern's notes become a one-pattern DrumSequence on a beat grid. The end of the pattern
 * list stretches every pattern to a common beat count, and each later group appends a defined,
 * merged or empty sequence to the rhythm.
 */
package org.branero.devices.drum;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.sound.sampled.UnsupportedAudioFileException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class HydrogenDrumSchemaReader extends DefaultHandler
{
   /**
    * Elements whose text is buffered in chars. Opening one starts a fresh buffer and closing one
    * drops it, so a listed tag nested inside another replaces its parent's buffer, and only leaf
    * values are read reliably.
    */
   private static final String[] charTags
      = { "bpm", "id", "gain", "drumkit", "filename", "name", "size", "position", "instrument", "note",
          "patternID" };
   private final Collection<File> clipSearchPaths;
   /**
    * Names of the open elements. endElement pops before it tests, so peek there yields the parent
    * of the closing element, which tells a pattern name from the song name and a note's instrument
    * from an instrument definition.
    */
   private Stack<String> path;
   private DrumSchema schema;
   private Float bpm;
   private StringBuilder chars;
   /**
    * Parts of the instrument being read. The clip is built only once id, drumkit and filename are
    * all set, and all four are cleared afterwards so the next instrument cannot inherit them.
    */
   private String instrumentId;
   private String drumkit;
   private String filename;
   private Float gain;
   private DrumRhythm rhythm;
   private String patternName;
   private Integer patternSize;
   /**
    * Maps each note position of the current pattern to the instrument ids hit there, in document
    * order. The set per position turns a repeated instrument at one position into a single hit.
    */
   private Map<Integer, Collection<String>> notePositionToInstrumentIds;
   private Integer notePosition;
   private String noteInstrumentId;
   /**
    * Pattern ids of the current group in first-seen order without duplicates; null means no
    * patternID has been read since the last group ended.
    */
   private Collection<String> sequencePatternIds;
   /**
    * Least common multiple of all pattern beat counts, set when the pattern list closes and 0
    * until then.
    */
   private int maxBeatCount;

   public HydrogenDrumSchemaReader(InputStream xmlInputStream, Collection<File> clipSearchPaths) throws SAXException,
                                                                                                        IOException,
                                                                                                        ParserConfigurationException
   {
      this.clipSearchPaths = clipSearchPaths;

      final SAXParserFactory parserFactory = SAXParserFactory.newInstance();
      // external entities and DTDs are not needed for song files
      parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      final SAXParser parser = parserFactory.newSAXParser();
      // Every callback runs before this returns, and a SAXException thrown by any callback leaves
      // the constructor, so no partly read schema is handed out.
      parser.parse(xmlInputStream, this);
   }

   @Override
   public void startDocument() throws SAXException
   {
      schema = new DrumSchema();
      path = new Stack<>();
      bpm = null;
   }

   @Override
   public void endDocument() throws SAXException
   {
      chars = null;
      path = null;
   }

   @Override
   public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
   {
      path.push(qName);

      for (String tag : charTags)
      {
         if (tag.equalsIgnoreCase(qName))
         {
            chars = new StringBuilder();
            break;
         }
      }

      if ("noteList".equalsIgnoreCase(qName))
      {
         // A fresh map per note list keeps the notes of one pattern out of the next.
         notePositionToInstrumentIds = new LinkedHashMap<>();
      }
   }

   @Override
   public void endElement(String uri, String localName, String qName) throws SAXException
   {
      path.pop();

      if ("bpm".equalsIgnoreCase(qName))
      {
         bpm = Float.valueOf(chars.toString());

      } else if (instrumentId != null
                 && drumkit != null
                 && filename != null
                 && "instrument".equalsIgnoreCase(qName) && path.peek().equals("instrumentList"))
      {
         final String filesep = System.getProperty("file.separator");
         File file;
         try
         {
            // The clip is looked up as the relative path drumkit, separator, filename in the
            // search paths. A missing file becomes a SAXException, which ends the whole parse.
            file = DrumSchema.searchClipFile(drumkit + filesep + filename, clipSearchPaths.toArray(new File[0]));
         }
         catch (FileNotFoundException ex)
         {
            throw new SAXException(ex);
         }
         try
         {
            final DrumClip clip;
            if (gain != null)
            {
               clip = new DrumClip(instrumentId, file, gain.floatValue());
            } else
            {
               clip = new DrumClip(instrumentId, file);
            }
            schema.getClips().add(clip);
         } catch (UnsupportedAudioFileException e)
         {
            // Audio errors are rethrown with the file name appended so the failing clip can be
            // identified.
            throw new SAXException(e.getMessage() + ": " + file.getName());
         } catch (IOException e)
         {
            throw new SAXException(e.getMessage() + ": " + file.getName());
         }

         instrumentId = null;
         drumkit = null;
         filename = null;
         gain = null;

      } else if ("id".equalsIgnoreCase(qName))
      {
         // Instrument ids and the instrument references in notes both pass through toId, so a
         // note's id matches its clip's id.
         instrumentId = toId(chars);

      } else if ("drumkit".equalsIgnoreCase(qName))
      {
         drumkit = chars.toString();

      } else if ("filename".equalsIgnoreCase(qName))
      {
         filename = chars.toString();

      } else if ("gain".equalsIgnoreCase(qName) && path.peek().equals("instrument"))
      {
         // Only a gain directly under an instrument counts; a gain element anywhere else is
         // ignored.
         gain = Float.valueOf(chars.toString());

      } else if ("name".equalsIgnoreCase(qName) && path.peek().equals("song"))
      {
         // The song name creates the rhythm that patterns and groups later use, so it must precede
         // them in the document.
         rhythm = new DrumRhythm(chars.toString());
         schema.getRhythms().add(rhythm);

      } else if ("name".equalsIgnoreCase(qName) && path.peek().equals("pattern"))
      {
         patternName = chars.toString();

      } else if ("size".equalsIgnoreCase(qName) && path.peek().equals("pattern"))
      {
         patternSize = Integer.valueOf(chars.toString());

      } else if ("position".equalsIgnoreCase(qName) && path.peek().equals("note"))
      {
         notePosition = Integer.valueOf(chars.toString());

      } else if ("instrument".equalsIgnoreCase(qName) && path.peek().equals("note"))
      {
         noteInstrumentId = toId(chars);

      } else if ("note".equalsIgnoreCase(qName))
      {
         // The position and instrument read from the note's children are added here, creating the
         // position's set on first use.
         Collection<String> instrumentIds = notePositionToInstrumentIds.get(notePosition);
         if (instrumentIds == null)
         {
            instrumentIds = new LinkedHashSet<>();
            notePositionToInstrumentIds.put(notePosition, instrumentIds);
         }
         instrumentIds.add(noteInstrumentId);

      } else if ("pattern".equalsIgnoreCase(qName))
      {
         // A pattern without notes yields no sequence, so a group that names it finds no
         // definition and skips it.
         if (!notePositionToInstrumentIds.isEmpty())
         {
            // The sequence is named by the pattern name passed through toId, the same form used
            // for patternID values, which is how groups find it.
            final DrumSequence seq = new DrumSequence(toId(patternName));
            final DrumPattern pattern = new DrumPattern();
            seq.getPatterns().add(pattern);
            rhythm.getSequenceDefinitions().add(seq);
            final Set<Integer> notePositions = notePositionToInstrumentIds.keySet();
            // The beat grid is the coarsest spacing that still lands every note on a beat: the
            // common divisor of the size and the positions. For size 192 with notes at 0, 48, 96
            // and 144, it is 48 and the pattern gets 192 / 48 = 4 beats; with notes at 64 and 96
            // it is 32, giving 6 beats.
            int lowestDivisor = patternSize;
            for (int notePosition : notePositions)
            {
               // Position 0 is skipped because greatestCommonDivisor rejects zero, and it falls on
               // beat 0 anyway. If every note is at 0, the divisor stays the size and the pattern
               // has one beat.
               if (notePosition > 0)
               {
                  final int greatestCommonDivisor = greatestCommonDivisor(notePosition, patternSize);
                  lowestDivisor = greatestCommonDivisor(lowestDivisor, greatestCommonDivisor);
               }
            }

            final int beatCount = patternSize / lowestDivisor;
            for (int i = 0; i < beatCount; i++)
            {
               final DrumBeat beat = new DrumBeat();
               pattern.getBeats().add(beat);
            }
            final List<DrumBeat> beatList = new ArrayList<>(pattern.getBeats());

            for (Map.Entry<Integer, Collection<String>> entry : notePositionToInstrumentIds.entrySet())
            {
               final int notePosition = entry.getKey();
               final int index;
               if (notePosition == 0)
               {
                  index = 0;
               } else
               {
                  // With divisor 48, a note at position 144 lands on beat 3.
                  index = notePosition / lowestDivisor;
               }
               final DrumBeat drumBeat = beatList.get(index);
               final Collection<String> instrumentIds = entry.getValue();
               for (String instrumentId : instrumentIds)
               {
                  drumBeat.getHits().add(new DrumHit(instrumentId));
               }
            }
         }
         notePositionToInstrumentIds = null;
         patternName = null;
         patternSize = null;
         notePosition = null;
         noteInstrumentId = null;

      } else if ("patternList".equalsIgnoreCase(qName))
      {
         // maxBeatCount, the least common multiple of the beat counts, so that every pattern
         // stretches to it evenly, stays in a field because group handling later uses it to size
         // the empty sequence.
         for (DrumSequence sequenceDefinition : rhythm.getSequenceDefinitions())
         {
            for (DrumPattern drumPattern : sequenceDefinition.getPatterns())
            {
               final int beatCount = drumPattern.getBeats().size();
               // Dividing by the common divisor before multiplying keeps the intermediate value
               // small. For counts 4 and then 6, this gives 4 / 2 * 6 = 12.
               maxBeatCount = maxBeatCount == 0 ? beatCount : maxBeatCount / greatestCommonDivisor(maxBeatCount, beatCount) * beatCount;
            }
         }
         // halve the beat count until at most four beats remain per pulse
         float calcPulse = maxBeatCount;
         while (calcPulse > 4)
         {
            calcPulse /= 2;
         }
         // A fractional result means the count does not reduce to a whole pulse. 12 becomes 6 and
         // then 3, giving pulse 3 and 4 beats per pulse. 10 becomes 5 and then 2.5, which is
         // rejected, as is 0 from a song without notes.
         if ((int)calcPulse != calcPulse || calcPulse == 0)
         {
            throw new SAXException("The number of beats must be a multiple of two and additionally a multiple of either three " +
                                   "or four, but " + maxBeatCount + " beats were found.");
         }
         final int pulse = (int)calcPulse;
         // With 12 beats and pulse 3, there are 4 beats per pulse.
         rhythm.setBeatsPerPulse(maxBeatCount / pulse);
         for (DrumSequence sequenceDefinition : rhythm.getSequenceDefinitions())
         {
            for (DrumPattern drumPattern : sequenceDefinition.getPatterns())
            {
               final List<DrumBeat> beats = drumPattern.getBeats();
               final int beatCount = beats.size();
               if (maxBeatCount > beatCount)
               {
                  // Each shorter pattern gets missingBeatCount empty beats after every original
                  // beat, which divides evenly because the maximum is a multiple of each count.
                  // For 4 beats and a maximum of 12, missing is 2. At i = 0, offset 0 inserts at 1
                  // and 2; at i = 1, offset 3, where original beat 1 now sits, inserts at 4 and 5.
                  // The originals end up at 0, 3, 6 and 9.
                  final int missingBeatCount = maxBeatCount / beatCount - 1;
                  for (int i = 0; i < beatCount; i++)
                  {
                     int offset = (1 + missingBeatCount) * i;
                     for (int j = 1; j <= missingBeatCount; j++)
                     {
                        beats.add(offset + j, new DrumBeat());
                     }
                  }
               }
            }
         }

      } else if ("patternID".equalsIgnoreCase(qName))
      {
         if (sequencePatternIds == null)
         {
            // Created lazily so that null still marks a group with no pattern ids.
            sequencePatternIds = new LinkedHashSet<>();
         }
         sequencePatternIds.add(toId(chars));
      } else if ("group".equalsIgnoreCase(qName))
      {
         if (sequencePatternIds == null)
         {
            // A group with no pattern id plays maxBeatCount silent beats, so the pattern list must
            // close before any group for the length to be set. The empty sequence is built once
            // and then reused. The name "empty" cannot clash with a pattern, because every toId
            // result starts with an underscore.
            DrumSequence emptySequence = rhythm.getDrumSequenceByName("empty");
            if (emptySequence == null)
            {
               emptySequence = new DrumSequence("empty");
               final DrumPattern emptyPattern = new DrumPattern();
               final List<DrumBeat> beats = emptyPattern.getBeats();

               for (var i = 0; i < maxBeatCount; i++)
               {
                  beats.add(new DrumBeat());
               }
               
               emptySequence.getPatterns().add(emptyPattern);
               rhythm.getSequenceDefinitions().add(emptySequence);
            }
            rhythm.getSequences().add(emptySequence);
         } else
         {
            addSequence();
         }
      }
      // Closing a listed tag drops its buffer so that whitespace between later elements is not
      // collected.
      for (String tag : charTags)
      {
         if (tag.equalsIgnoreCase(qName))
         {
            chars = null;
            break;
         }
      }
   }

   /**
    * Called at the end of a group that has at least one pattern id. A single id that names no
    * defined sequence adds nothing. The set is reset either way so the next group starts fresh.
    */
   private void addSequence()
   {
      final int len = sequencePatternIds.size();
      if (len > 1)
      {
         addMergedSequence();
      } else if (len == 1)
      {
         final String sequenceName = sequencePatternIds.iterator().next();
         final DrumSequence definedSequence = rhythm.getDrumSequenceByName(sequenceName);
         if (definedSequence != null)
         {
            rhythm.getSequences().add(definedSequence);
         }
      }
      sequencePatternIds = null;
   }

   /**
    * The sequence name joins the ids in order, so "_A" and "_B" give "_A_B", and a later group
    * with the same ids in the same order reuses that definition. The merged pattern takes its beat
    * count from the first defined pattern, which works because every pattern was stretched to
    * maxBeatCount. If no id is defined, the sequence is still added but without patterns.
    */
   private void addMergedSequence()
   {
      final StringBuilder mergedSequenceId = new StringBuilder();
      for (String sequencePatternId : sequencePatternIds)
      {
         mergedSequenceId.append(sequencePatternId);
      }
      final String sequenceName = mergedSequenceId.toString();
      DrumSequence mergedSequence = rhythm.getDrumSequenceByName(sequenceName);
      if (mergedSequence == null)
      {
         mergedSequence = new DrumSequence(sequenceName);
         rhythm.getSequenceDefinitions().add(mergedSequence);
         DrumPattern mergedPattern = null;
         for (String sequencePatternId : sequencePatternIds)
         {
            final DrumSequence definedSequence = rhythm.getDrumSequenceByName(sequencePatternId);
            if (definedSequence != null)
            {
               assert definedSequence.getPatterns().size() == 1;
               final DrumPattern definedPattern = definedSequence.getPatterns().iterator().next();
               if (mergedPattern == null)
               {
                  mergedPattern = new DrumPattern();
                  mergedSequence.getPatterns().add(mergedPattern);
                  final Collection<DrumBeat> mergedBeats = mergedPattern.getBeats();
                  for (int i = 0, n = definedPattern.getBeats().size(); i < n; i++)
                  {
                     mergedBeats.add(new DrumBeat());

                  }
               }
               mergePatterns(mergedPattern, definedPattern);
            }
         }
      }
      rhythm.getSequences().add(mergedSequence);
   }

   /**
    * Walks both beat lists in step and adds each defined hit whose id the merged beat lacks. The
    * DrumHit objects themselves are shared rather than copied.
    */
   private static void mergePatterns(DrumPattern mergedPattern, DrumPattern definedPattern)
   {
      final Iterator<DrumBeat> mergedBeatIter = mergedPattern.getBeats().iterator();
      final Iterator<DrumBeat> definedBeatIter = definedPattern.getBeats().iterator();
      while (mergedBeatIter.hasNext())
      {
         assert definedBeatIter.hasNext();
         final Collection<DrumHit> definedHits = definedBeatIter.next().getHits();
         final Collection<DrumHit> mergedHits = mergedBeatIter.next().getHits();
         for (DrumHit definedHit : definedHits)
         {
            if (!contains(mergedHits, definedHit))
            {
               mergedHits.add(definedHit);
            }
         }
      }
   }

   /**
    * Prefixes an underscore, trims trailing whitespace and turns spaces into underscores, so
    * "Snare 2" becomes "_Snare_2". Leading spaces of the input sit after the underscore, so they
    * become underscores instead of being trimmed.
    */
   private static String toId(CharSequence string)
   {
      return ("_" + string).trim().replace(' ', '_');
   }

   /**
    * Compares by getId rather than equals, so a hit on the same instrument from another pattern
    * counts as present.
    */
   private static boolean contains(Collection<DrumHit> hits, DrumHit hit)
   {
      for (DrumHit drumHit : hits)
      {
         if (drumHit.getId().equals(hit.getId()))
         {
            return true;
         }
      }
      return false;
   }

   /**
    * A SAX parser may split one text node across several calls, so the chunks are appended. Text
    * outside a listed tag is dropped because no buffer is open then.
    */
   @Override
   public void characters(char[] ch, int start, int length) throws SAXException
   {
      if (chars != null)
      {
         chars.append(ch, start, length);
      }
   }

   /**
    * Euclid's algorithm on the larger and smaller value. For 64 and 96, 96 % 64 is 32 and 64 % 32
    * is 0, which gives 32. A zero or negative argument throws.
    */
   static int greatestCommonDivisor(int a, int b)
   {
      if (a > 0 && b > 0)
      {
         if (a == b)
         {
            return a;
         }
         int numerator;
         int denominator;
         if (a > b)
         {
            numerator = a;
            denominator = b;
         } else
         {
            numerator = b;
            denominator = a;
         }
         int remainder;
         while ((remainder = numerator % denominator) != 0)
         {
            numerator = denominator;
            denominator = remainder;
         }
         return denominator;
      } else
      {
         throw new IllegalArgumentException("The values must be greater zero: " + a + " " + b);
      }
   }

   /**
    * Null when the document has no bpm element.
    */
   public Float getBpm()
   {
      return bpm;
   }

   public DrumSchema getSchema()
   {
      return schema;
   }
}
