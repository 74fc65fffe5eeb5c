package parser;

import genomic.CDS;
import genomic.Exon;
import genomic.Feature;
import genomic.Gene;
import genomic.Transcript;
import genomic.annotation.GenomeAnnotation;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import helper.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/** This parser creates a GenomeAnnotation object from a GTF file. */
public class GTFParser {

    /** Parses a .gtf file. 
     * 
     * @param path Path to file.
     * @return GenomeAnnotation object, or null if the file is not a .gtf file.
     * @throws IOException Declared, but read errors are printed instead.
     */
    public static GenomeAnnotation parse(String path) throws IOException {
        // The name must end in lowercase ".gtf". Other names return null before the file is
        // opened.
        if (!path.endsWith(".gtf")) {
            System.out.println("Please provide a .gft File!");
            return null;
        }
        // The annotation is named by the file name, the part after the last directory separator.
        GenomeAnnotation an = new GenomeAnnotation(path.substring(path.lastIndexOf(File.separator) + 1));
        try (BufferedReader br = new BufferedReader(new FileReader(path), 32784)) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("#")) {
                    continue;
                }
                String[] l = Utils.splitGTFLine(line);
                processLine(l, an);
            }
        } catch (IOException e) {
            System.err.println(e);
        }

        return an;
    }

    /** Creates a feature from a split GTF line and adds it to the GenomeAnnotation. */
    public static void processLine(String[] line, GenomeAnnotation an) {
        TIntObjectMap<String> attributes = new TIntObjectHashMap<>(16, 0.75f);
        // add attributes
        for (String v : StringUtils.split(line[8], ';')) {
            v = v.trim();
            // Each attribute must contain a space between key and value, or indexOf returns -1 and
            // substring throws.
            String key = v.substring(0, v.indexOf(' '));
            if (Feature.getAttrKeys().contains(key)) {
                int keyIndex = Feature.getAttrKeys().indexOf(key);
                String value = v.substring(key.length());
                try {
                    // Strips the leading space and the surrounding quotes, so ` "abc"` becomes
                    // abc. Values too short for that fall back to just dropping the leading space.
                    value = value.substring(2, value.length() - 1);
                } catch (StringIndexOutOfBoundsException e) {
                    value = value.substring(1);
                }
                if (value.length() > 0) {
                    attributes.put(keyIndex, value);
                }
            }
        }
        // Fields given as "." become 0. Start and end must be integers, or parseInt throws; a
        // fractional score is cut to its whole part.
        int start = (line[3].equals(".")) ? 0 : Integer.parseInt(line[3]);
        int end = (line[4].equals(".")) ? 0 : Integer.parseInt(line[4]);
        int score = (line[5].equals(".")) ? 0 : (int) Double.parseDouble(line[5]);
        byte frame;
        switch (line[7]) {
            case "1":
                frame = 1;
                break;
            case "2":
                frame = 2;
                break;
            default:
                frame = 0;
                break;
        }
        boolean strand = line[6].equals("+");
        // These are indices into Feature.getAttrKeys(), so they depend on that list's order.
        int geneId = 0;
        int transcriptId = 1;
        switch (line[2]) {
            case "gene":
                Gene g = new Gene(line[0], line[1], start, end, score, strand, frame, attributes);
                an.addGene(g);
                break;
            case "transcript":
                g = an.getGene(attributes.get(geneId));
                // A gene line must come before its transcripts, and a transcript line before its
                // exons and CDS. Otherwise the lookups below find nothing.
                Transcript t = new Transcript(line[0], line[1], start, end, score, strand, frame, attributes);
                an.addTranscript(t, g);
                break;
            case "exon":
                Exon e = new Exon(line[0], line[1], start, end, score, strand, frame, attributes);                    
                an.getTranscript(attributes.get(transcriptId)).addExon(e);				
                break;
            case "CDS":
                CDS c = an.getTranscript(attributes.get(transcriptId)).getCDS();
                if (c != null) { // if there is already a CDS
                    // Further CDS lines for the same transcript only extend the ID. The first CDS
                    // keeps its coordinates.
                    c.setID(c.getId() + "|" + "CDS_" + attributes.get(1));
                } else {
                    c = new CDS(line[0], line[1], start, end, score, strand, frame, attributes);
                    an.getTranscript(attributes.get(transcriptId)).setCDS(c);
                    an.addCDS();
                }
                break;
        }
    }
}
