/*
 * Command-line tool that lists, installs and removes a license entry inside library jar files.
 * main builds an instance, whose constructor reads a temp directory from a system property, and
 * runCommand dispatches on the first argument: one command checks the jars and prints the loaded
 * licenses, one rebuilds each jar with the license entry written first, one rebuilds each jar
 * without that entry, and two others only print text. Each jar rebuild writes a sibling temporary
 * jar, which copyFile then copies back over the original. Separate routines edit a line-based
 * license file through a temporary file that replaces the original by delete and rename. Text
 * constants are kept encoded and go through xorDecode at each use, and many failure paths end the
 * JVM with System.exit(0).
 */
package com.dorrotor.license;

import com.lantelio.jintegra.Version;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipException;

/**
 * Implements LicenseToolContract; the protected constructor and execute let main, and code in the
 * same package or a subclass, create and run it.
 */
public class JintegraLicenseTool implements LicenseToolContract {
    /**
     * Encoded constants that are decoded at each use; the same constant serves several roles, for
     * example reservedTextF as a file name, a line prefix, an end marker and a license type, so
     * changing one value affects every caller that uses it.
     */
    protected static final String reservedTextA = "";
    protected static final String reservedTextB = "";
    protected static final String reservedTextC = "";
    protected static final String reservedTextD = "";
    protected static final String reservedTextE = "";
    protected static final String reservedTextF = "";
    protected static final String reservedTextG = "";
    protected static final String reservedTextH = "";
    protected static final String reservedTextI = "";
    protected static final String reservedTextJ = "";
    protected static final String reservedTextK = "";
    protected static final String reservedTextL = "";
    protected static final String reservedTextM = "";
    protected static final String reservedTextN = "";
    protected static final String reservedTextO = "";
    protected static final String reservedTextP = "";
    protected static final String reservedTextQ = "";
    protected static final String reservedTextR = "";
    protected static final String reservedTextS = "";
    protected static final String reservedTextT = "";
    protected static final String reservedTextU = "";
    protected static final String reservedTextV = "";
    protected static final String reservedTextW = "";
    protected static final String reservedTextX = "";

    /**
     * Directory that extractEntry writes into; set once in the constructor.
     */
    protected String tempDir;

    protected JintegraLicenseTool() {
        // Reads a system property whose name is a decoded constant; if that property is unset,
        // tempDir stays null and extractEntry's path would begin with the text "null".
        tempDir = System.getProperty(xorDecode(reservedTextS));
    }

    protected void execute(String[] args) {
        runCommand(args);
    }

    /**
     * Compares args[0] with each decoded command name in turn and runs the first branch that
     * matches; anything unmatched falls through to the usage lines at the end.
     */
    private void runCommand(String[] args) {
        // With no arguments, prints a usage line and returns without touching any file.
        if (args.length == 0) {
            System.err.println(xorDecode(""));
            return;
        }

        // The listing command checks for a license entry before loading anything, so a jar without
        // one stops here with a message and nothing is loaded.
        if (args[0].equals(xorDecode(""))) {
            printVersion();
            // With a second argument, only that library is checked; otherwise two default
            // libraries are checked in order, and the first one lacking the entry ends the
            // command.
            if (args.length == 2) {
                System.err.println(xorDecode("") + args[1] + xorDecode(""));
                if (!hasLicenseEntry(args[1])) {
                    System.err.println(xorDecode("") + args[1] + "");
                    System.err.println(xorDecode(""));
                    return;
                }
            } else {
                System.err.println(xorDecode(""));
                if (!hasLicenseEntry(xorDecode(""))) {
                    System.err.println(xorDecode(""));
                    System.err.println(xorDecode(""));
                    return;
                }
                System.err.println(xorDecode(""));
                if (!hasLicenseEntry(xorDecode(""))) {
                    System.err.println(xorDecode(""));
                    System.err.println(xorDecode(""));
                    return;
                }
            }
            try {
                // Loading populates a shared Container, and the SecureVector is then fetched from
                // it by key, so the load must come first.
                new JintegraLicenseManager().loadLicenses();
                SecureVector licenses = (SecureVector) Container.getValue(xorDecode(""));
                System.err.println();
                System.err.println(xorDecode(""));
                System.err.println(xorDecode(""));
                // SecureVector takes the caller as an argument for both size and elementAt; this
                // instance is passed each time.
                for (int i = 0; i < licenses.size(this); i++) {
                    printLicenseInfo((JintegraProductSpecificLicenseImpl) licenses.elementAt(this, i));
                    System.err.println(xorDecode(""));
                }
            } catch (Exception e) {
                System.err.println(xorDecode(""));
                System.err.println(xorDecode(""));
                System.exit(0);
            }
            return;
        }

        // This branch and the next print two lines each and change nothing.
        if (args[0].equals(xorDecode(""))) {
            System.err.println(xorDecode(""));
            System.err.println(xorDecode(""));
            return;
        }

        if (args[0].equals(xorDecode(""))) {
            System.err.println(xorDecode(""));
            System.err.println(xorDecode(""));
            return;
        }

        // Install command: installs into the named library, or into the two default libraries in
        // order, and then removes one temporary file.
        if (args[0].equals(xorDecode(""))) {
            try {
                printVersion();
                System.err.println(xorDecode(""));
                if (args.length == 2) {
                    System.err.println(xorDecode("") + args[1] + xorDecode(""));
                    // installLicense ends the JVM if the jar already has the entry, so
                    // deleteTempFile and the success message run only after a rebuild.
                    installLicense(args[1]);
                    deleteTempFile();
                    System.err.println(xorDecode(""));
                    return;
                }
                System.err.println(xorDecode(""));
                installLicense(xorDecode(""));
                System.err.println(xorDecode(""));
                installLicense(xorDecode(""));
                deleteTempFile();
                System.err.println(xorDecode(""));
            } catch (Exception e) {
                System.err.println(xorDecode("") + e.getMessage());
                e.printStackTrace();
            }
            return;
        }

        // Removal command: rebuilds the named library, or the two default libraries, without the
        // license entry.
        if (args[0].equals(xorDecode(""))) {
            try {
                printVersion();
                System.err.println(xorDecode(""));
                if (args.length == 2) {
                    System.err.println(xorDecode("") + args[1] + xorDecode(""));
                    copyJarEntries(args[1]);
                    return;
                }
                System.err.println(xorDecode(""));
                copyJarEntries(xorDecode(""));
                System.err.println(xorDecode(""));
                copyJarEntries(xorDecode(""));
            } catch (Exception e) {
                System.err.println(xorDecode("") + e.getMessage());
                e.printStackTrace();
            }
            return;
        }

        // Reached when no command name matched; echoes the unknown argument after the message.
        System.err.println(xorDecode("") + args[0]);
        System.err.println(xorDecode(""));
    }

    /**
     * Prints the fields of one license; the version line comes from the running library, not from
     * the license record.
     */
    private void printLicenseInfo(JintegraProductSpecificLicenseImpl license) {
        System.err.println(xorDecode(reservedTextI) + license.productName);
        System.err.println(xorDecode(reservedTextD) + license.user);
        System.err.println(xorDecode(reservedTextU) + Version.getVersion());
        System.err.println(xorDecode(reservedTextB) + license.productVersion);
        System.err.println(xorDecode(reservedTextR) + license.serialNumber);
        System.err.println(xorDecode(reservedTextW) + license.licenseData.licenseType);
        // Seat count and the expiry check are printed only for the license type that matches the
        // decoded constant.
        if (license.licenseData.licenseType.equals(xorDecode(reservedTextF))) {
            System.err.println(xorDecode(reservedTextA) + license.seatCount + xorDecode(reservedTextT));
            // isExpired reads seatCount as a number of days; with seatCount 30 the limit is 30 ×
            // 86400 = 2,592,000 seconds after the timestamp.
            if (isExpired(license.licenseData.timestamp, license.seatCount)) System.err.println(xorDecode(reservedTextH));

        }
        // The timestamp is parsed as epoch milliseconds; unlike in isExpired, a non-numeric value
        // here throws NumberFormatException up to the listing branch's catch.
        Date expirationDate = new Date(Long.parseLong(license.licenseData.timestamp));
        System.err.println(xorDecode(reservedTextO) + DateFormat.getDateInstance(DateFormat.LONG).format(expirationDate));
    }

    private void printVersion() {
        System.err.println(xorDecode(reservedTextQ) + Version.getVersion() + xorDecode(reservedTextB));
    }

    /**
     * Returns true when more than seatCount days have passed since the millisecond timestamp in
     * rawExp, or when rawExp is not a valid long.
     */
    private boolean isExpired(String rawExp, int seatCount) {
        try {
            Date expirationDate = new Date(Long.parseLong(rawExp));
            Date now = new Date();
            long delta = now.getTime() - expirationDate.getTime();
            // Milliseconds are converted to whole seconds by integer division, so a delta of 1,999
            // ms counts as 1 second.
            delta = delta / 1000;
            // A timestamp in the future gives a negative delta, which is never above the limit and
            // so reads as not expired.
            if (delta > seatCount * 24 * 60 * 60) return true;

            return false;
        } catch (java.lang.NumberFormatException e) {
            return true;
        }
    }

    /**
     * Entry point; exceptions that escape execute are printed with a stack trace, and the JVM
     * exits normally afterwards.
     */
    public static void main(String[] args) {
        try {
            JintegraLicenseTool instance = new JintegraLicenseTool();
            instance.execute(args);
        } catch (Exception e) {
            System.err.println(xorDecode(reservedTextJ));
            System.err.println(xorDecode(reservedTextN) + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Copies the license file line by line into a temporary file, dropping the block that starts
     * with the line equal to licEntry, then replaces the original with the copy.
     */
    private void removeLicense(String lic) throws FileNotFoundException, IOException {
        boolean foundLic = false;
        String libDir = JintegraHelpers.findDirectory(xorDecode(reservedTextF));
        // If LicenseException.controlFlag is set, the process exits here before any file is
        // opened; otherwise a missing directory also ends it.
        if (!LicenseException.controlFlag) {
            if (null == libDir) {
                System.err.println(xorDecode(reservedTextK));
                System.err.println(xorDecode(reservedTextP));
                System.exit(0);
            }
        } else System.exit(0);
        // The block to remove is found by an exact match of a whole line built from lic between
        // two decoded constants.
        String licEntry = xorDecode(reservedTextC) + lic + "" + xorDecode(reservedTextG);
        File f = new File(libDir + JintegraHelpers.fileSeparator + xorDecode(reservedTextF));
        FileInputStream in = new FileInputStream(f);
        BufferedInputStream bufIn = new BufferedInputStream(in);
        BufferedReader reader = new BufferedReader(new InputStreamReader(bufIn));
        boolean discard = false;
        File tmp = new File(libDir + JintegraHelpers.fileSeparator + xorDecode(reservedTextE));
        boolean fileExists = tmp.exists();
        // A leftover temporary file from an earlier run is deleted first so the copy starts empty.
        if (fileExists) tmp.delete();

        tmp.createNewFile();
        FileOutputStream out = new FileOutputStream(tmp);
        BufferedOutputStream bufOut = new BufferedOutputStream(out);
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(bufOut));
        for (;;) {
            String currLine = reader.readLine();
            if (null == currLine) break;

            boolean isLicEntry = currLine.equals(licEntry);
            // While controlFlag is set no line is treated as the entry, so the file is copied
            // unchanged.
            if ((!LicenseException.controlFlag) && (isLicEntry)) {
                discard = true;
                foundLic = true;
            }

            // Lines outside the block are written with a newline appended, because readLine strips
            // the line terminator.
            if (!discard) {
                currLine = currLine + "\n";
                writer.write(currLine, 0, currLine.length());
                continue;
            }

            // The removed entry ends with its terminating line, which is dropped too.
            if (currLine.equals(xorDecode(reservedTextF))) discard = false;
        }
        // The writer is flushed and every stream is closed before the original is deleted, so the
        // rename works on a complete file and no handle stays open on either file.
        writer.flush();
        reader.close();
        bufIn.close();
        in.close();
        out.close();
        bufOut.close();
        writer.close();
        System.gc();
        f.delete();
        // renameTo's result is not checked; if it fails, the original is already gone and only the
        // temporary file remains.
        tmp.renameTo(f);

        // The file is rewritten even when no block matched; the copy then equals the original, and
        // the process exits after the message.
        if (foundLic == false) {
            System.err.println(xorDecode(reservedTextS) + lic + xorDecode(reservedTextU));
            System.err.println(xorDecode(reservedTextL));
            System.exit(0);
        } else {
            System.err.println(xorDecode(reservedTextS) + lic + xorDecode(reservedTextO));
        }
    }

    /**
     * Two passes: the first reads product blocks from the license file into snippets, and the
     * second copies a target file into a temporary file, replacing or appending those snippets,
     * and then renames the copy over the target.
     */
    private void rewriteLicenses() throws FileNotFoundException, IOException {
        String libDir = JintegraHelpers.findDirectory(xorDecode(reservedTextF));
        if (!LicenseException.controlFlag) {
            if (null == libDir) {
                System.err.println(xorDecode(reservedTextK));
                System.err.println(xorDecode(reservedTextP));
                System.exit(0);
            }
        } else System.exit(0);
        Vector prodSnippets = new Vector();
        String licensePointEntry = null;
        File f = new File(libDir + JintegraHelpers.fileSeparator + xorDecode(reservedTextF));
        boolean libExists = f.exists();
        // A missing license file ends the process before anything is read.
        if (!libExists) {
            System.err.println(xorDecode(reservedTextE));
            System.err.println(xorDecode(reservedTextP));
            System.err.println(xorDecode(reservedTextH));
            System.exit(0);
        }
        FileInputStream in = new FileInputStream(f);
        BufferedInputStream bufIn = new BufferedInputStream(in);
        BufferedReader reader = new BufferedReader(new InputStreamReader(bufIn));
        int lineno = 1;
        boolean noProducts = true;
        ProdSnippetInfo pei = new ProdSnippetInfo();
        for (;;) {
            String prodLine = reader.readLine();
            if (null == prodLine) break;

            // The third line of the source, counting from 1, is kept to check the target in the
            // second pass.
            if (3 == lineno) {
                licensePointEntry = prodLine;
            }

            // Each prefix test can fill one of the four snippet fields; because the first field is
            // set, noProducts becomes false even if no block is ever closed.
            boolean produ = hasPrefix(xorDecode(reservedTextF), prodLine);
            if (produ) {
                pei.firstLine = xorDecode(reservedTextC) + prodLine;
                noProducts = false;
            }

            produ = hasPrefix(xorDecode(reservedTextF), prodLine);
            if (produ) pei.secondLine = xorDecode(reservedTextF) + prodLine;

            produ = hasPrefix(xorDecode(reservedTextF), prodLine);
            if (produ) pei.thirdLine = xorDecode(reservedTextR) + prodLine;

            produ = hasPrefix(xorDecode(reservedTextF), prodLine);
            if (produ) pei.fourthLine = xorDecode(reservedTextW) + prodLine;

            // A line equal to the end marker closes the current snippet, stores it and starts a
            // new one, so a block with no end marker is never stored.
            produ = prodLine.equals(xorDecode(reservedTextF));
            if (produ) {
                pei.endLine = xorDecode(reservedTextG) + prodLine;
                prodSnippets.addElement(pei);
                pei = new ProdSnippetInfo();
            }

            ++lineno;
        }
        // A file without any product line ends the process without writing anything.
        if (noProducts) {
            System.err.println(xorDecode(reservedTextA));
            System.err.println(xorDecode(reservedTextP));
            System.err.println(xorDecode(reservedTextE));
            System.exit(0);
        }
        // The directory is looked up again, with the same controlFlag and null checks, before the
        // target is opened.
        libDir = JintegraHelpers.findDirectory(xorDecode(reservedTextF));
        if (!LicenseException.controlFlag) {
            if (null == libDir) {
                System.err.println(xorDecode(reservedTextK));
                System.err.println(xorDecode(reservedTextP));
                System.exit(0);
            }
        } else System.exit(0);
        File oldLibFile = new File(libDir + JintegraHelpers.fileSeparator + xorDecode(reservedTextF));
        FileInputStream in2 = new FileInputStream(oldLibFile);
        BufferedInputStream bufIn2 = new BufferedInputStream(in2);
        BufferedReader reader2 = new BufferedReader(new InputStreamReader(bufIn2));
        File tmp = new File(libDir + JintegraHelpers.fileSeparator + xorDecode(reservedTextE));
        boolean tmpExists = tmp.exists();
        // Any temporary file left from an earlier run is removed so the output starts empty.
        if (tmpExists) tmp.delete();

        tmp.createNewFile();
        FileOutputStream out = new FileOutputStream(tmp);
        BufferedOutputStream bufOut = new BufferedOutputStream(out);
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(bufOut));
        boolean copyLine = true;
        boolean printed = false;
        lineno = 1;
        for (;;) {
            String prodLine = reader2.readLine();
            if (null == prodLine) break;

            // The ninth line of the target must match the third line of the source.
            if (9 == lineno) {
                // On a mismatch the partial output is closed and deleted and the process exits,
                // leaving the target unchanged; a target shorter than nine lines skips this check.
                boolean matches = prodLine.equals(licensePointEntry);
                if (!matches) {
                    System.err.println(xorDecode(reservedTextE));
                    System.err.println(xorDecode(reservedTextE));
                    System.err.println(xorDecode(reservedTextE));
                    System.err.println(xorDecode(reservedTextV));
                    System.err.println(xorDecode(reservedTextV));
                    writer.flush();
                    out.close();
                    bufOut.close();
                    writer.close();
                    System.gc();
                    tmp.delete();
                    System.exit(0);
                }
            }
            // A target line equal to a snippet's first line is replaced by that whole snippet, and
            // copyLine stays false until the next end marker, which drops the target's old block.
            if (hasPrefix(xorDecode(reservedTextF), prodLine)) {
                for (int searchIDX = 0; searchIDX < prodSnippets.size(); ++searchIDX) {
                    ProdSnippetInfo pi = (ProdSnippetInfo) prodSnippets.elementAt(searchIDX);
                    boolean matches = pi.firstLine.equals(prodLine);
                    if (matches) {
                        printed = true;
                        copyLine = false;
                        // Newlines are appended to the snippet fields in place, so a snippet that
                        // matches twice gets them a second time.
                        pi.firstLine += "\n";
                        pi.secondLine += "\n";
                        pi.thirdLine += "\n";
                        pi.fourthLine += "\n";
                        pi.endLine += "\n";
                        writer.write(pi.firstLine, 0, pi.firstLine.length());
                        writer.write(pi.secondLine, 0, pi.secondLine.length());
                        writer.write(pi.thirdLine, 0, pi.thirdLine.length());
                        writer.write(pi.fourthLine, 0, pi.fourthLine.length());
                        writer.write(pi.endLine, 0, pi.endLine.length());
                        pi.written = true;
                    }
                }
            }
            // At the first end marker, if nothing has been replaced yet, every unwritten snippet
            // is written before the marker line itself is copied.
            if (prodLine.equals(xorDecode(reservedTextF))) {
                if (!printed) {
                    // Append every snippet that has not replaced an existing entry.
                    for (int searchIDX = 0; searchIDX < prodSnippets.size(); ++searchIDX) {
                        ProdSnippetInfo pi = (ProdSnippetInfo) prodSnippets.elementAt(searchIDX);
                        if (pi.written == false) {
                            pi.firstLine += "\n";
                            pi.secondLine += "\n";
                            pi.thirdLine += "\n";
                            pi.fourthLine += "\n";
                            pi.endLine += "\n";
                            writer.write(pi.firstLine, 0, pi.firstLine.length());
                            writer.write(pi.secondLine, 0, pi.secondLine.length());
                            writer.write(pi.thirdLine, 0, pi.thirdLine.length());
                            writer.write(pi.fourthLine, 0, pi.fourthLine.length());
                            writer.write(pi.endLine, 0, pi.endLine.length());
                        }
                    }
                }
            }
            // A skipped block resumes copying after its end marker; that marker is not copied, but
            // the snippet already wrote its own end line.
            if (copyLine) {
                prodLine += "\n";
                writer.write(prodLine, 0, prodLine.length());
            } else if (prodLine.equals(xorDecode(reservedTextF))) {
                copyLine = true;
            }

            ++lineno;
        }
        // Both readers are closed only after the copy, because the first reader stays open through
        // the second pass.
        writer.flush();
        reader2.close();
        bufIn2.close();
        in2.close();
        out.close();
        bufOut.close();
        writer.close();
        reader.close();
        bufIn.close();
        in.close();
        System.gc();
        oldLibFile.delete();
        tmp.renameTo(oldLibFile);

    }

    /**
     * Returns true only when str is strictly longer than prefix and starts with it; with prefix
     * "ab", "abc" matches but "ab" does not.
     */
    private boolean hasPrefix(String prefix, String str) {
        if (prefix.length() >= str.length()) return false;

        String strPre = str.substring(0, prefix.length());
        if (strPre.equals(prefix)) return true;

        return false;
    }

    /**
     * Copies the license entry out of the named jar into tempDir under the entry's name, ending
     * the process if the jar or the entry cannot be found.
     */
    private void extractEntry(String entryName) throws Exception {
        try {
            File f = null;
            String jarLibLoc = JintegraHelpers.findFilePath(entryName);
            if (null == jarLibLoc) {
                System.err.println(xorDecode(reservedTextD) + entryName + xorDecode(reservedTextL));
                System.err.println(xorDecode(reservedTextM) + entryName + xorDecode(reservedTextO));
                System.err.println(xorDecode(reservedTextH));
                System.err.println(xorDecode(reservedTextP));
                System.exit(0);
            }
            f = new File(jarLibLoc);
            JarFile libJar = new JarFile(f);
            JarEntry licJE = libJar.getJarEntry(xorDecode(reservedTextK));
            if (null == licJE) {
                System.err.println(xorDecode(reservedTextJ) + entryName);
                System.err.println(xorDecode(reservedTextO));
                System.err.println(xorDecode(reservedTextP));
                System.exit(0);
            }
            File ftmp = new File(tempDir + JintegraHelpers.fileSeparator + xorDecode(reservedTextK));
            FileOutputStream fout = new FileOutputStream(ftmp);
            InputStream xin = libJar.getInputStream(licJE);
            byte[] wbuf = new byte[1024];
            int rc;
            while ((rc = xin.read(wbuf)) != -1) fout.write(wbuf, 0, rc);

            libJar.close();
            libJar = null;
            xin.close();
            xin = null;
            fout.flush();
            fout.close();
            fout = null;
        } catch (Exception e) {
            throw e;
        }
    
    }

    /**
     * Deletes two files found through findFilePath, each only if it was found and exists; failures
     * to delete are ignored.
     */
    private void deleteTempFiles() {
        String path = JintegraHelpers.findFilePath(xorDecode(reservedTextG));
        File f;
        if (path != null) {
            f = new File(path);
            if (f.exists()) f.delete();
 
        }

        path = JintegraHelpers.findFilePath(xorDecode(reservedTextA));
        if (path != null) {
            f = new File(path);
            if (f.exists()) f.delete();
 
        }

    }

    /**
     * Deletes the first of the files handled by deleteTempFiles, and leaves the second in place.
     */
    private void deleteTempFile() {
        String path = JintegraHelpers.findFilePath(xorDecode(reservedTextG));
        File f;
        if (path != null) {
            f = new File(path);
            if (f.exists()) f.delete();
 
        }

    }

    /**
     * Refuses a jar that already has a license entry by ending the process; otherwise rebuilds the
     * jar with the entry added.
     */
    private void installLicense(String libName) throws Exception {
        try {
            boolean hasLicense = hasLicenseEntry(libName);
            if (hasLicense) {
                System.err.println(xorDecode(reservedTextV) + libName);
                System.err.println(xorDecode(reservedTextH));
                System.exit(0);
            }
            rebuildJar(libName);
        } catch (ZipException ze) {
            System.err.print(xorDecode(reservedTextX) + libName + xorDecode(reservedTextB));
            System.err.println(xorDecode(reservedTextN));
            throw ze;
        } catch (Exception e) {
            throw e;
        }
    
    }

    /**
     * Reports whether the named jar has the license entry; an unknown library ends the process,
     * and any exception while opening the jar gives false.
     */
    private boolean hasLicenseEntry(String lib) {
        try {
            File f = null;
            String jarLibLoc = JintegraHelpers.findFilePath(lib);
            if (null == jarLibLoc) {
                System.err.println(xorDecode(reservedTextD) + lib + xorDecode(reservedTextL));
                System.err.println(xorDecode(reservedTextM) + lib + xorDecode(reservedTextO));
                System.exit(0);
            }
            f = new File(jarLibLoc);
            JarFile libJar = new JarFile(f);
            JarEntry jarEnt = libJar.getJarEntry(xorDecode(reservedTextK));
            if (null != jarEnt) return true;

            return false;
        } catch (Exception e) {
            return false;
        }
    
    }

    /**
     * Writes a temporary jar beside the original with the license file as its first entry,
     * followed by every other entry of the original, then copies it back over the original through
     * copyFile.
     */
    private void rebuildJar(String lib) throws Exception {
        try {
            System.gc();
            File f = null;
            File f2 = null;
            File f3 = null;
            String jarLibLoc = JintegraHelpers.findFilePath(lib);
            // With controlFlag set the process exits here, before any file is created.
            if (!LicenseException.controlFlag) {
                if (null == jarLibLoc) {
                    System.err.println(xorDecode(reservedTextD) + lib + xorDecode(reservedTextL));
                    System.err.println(xorDecode(reservedTextM) + lib + xorDecode(reservedTextO));
                    System.exit(0);
                }
            } else System.exit(0);
            f = new File(jarLibLoc);
            // The temporary jar's path is the original path with a decoded suffix; copyFile builds
            // the same suffixed name to find it again.
            f2 = new File(jarLibLoc + xorDecode(reservedTextE));
            String libLoc = JintegraHelpers.findFilePath(xorDecode(reservedTextF));
            if (!LicenseException.controlFlag) {
                if (null == libLoc) {
                    System.err.println(xorDecode(reservedTextK));
                    System.err.println(xorDecode(reservedTextP));
                    System.exit(0);
                }
            } else System.exit(0);
            f3 = new File(libLoc);
            JarFile jf = new JarFile(f);
            jf.getManifest();
            JarOutputStream out = new JarOutputStream(new FileOutputStream(f2));
            byte[] buf = new byte[1024];
            InputStream in = new FileInputStream(f3);
            // The license entry is written first, from the license file found by findFilePath.
            out.putNextEntry(new JarEntry(xorDecode(reservedTextK)));
            int len;
            while ((len = in.read(buf)) != -1) out.write(buf, 0, len);

            in.close();
            in = null;
            Enumeration entries = jf.entries();
            while (entries.hasMoreElements()) {
                JarEntry toAdd = (JarEntry) entries.nextElement();
                // The old license entry is replaced by the one written above.
                if (toAdd.getName().equals(xorDecode(reservedTextK))) continue;

                in = jf.getInputStream(toAdd);
                // Each source JarEntry is reused, so its name and metadata carry over to the new
                // jar.
                out.putNextEntry(toAdd);
                while ((len = in.read(buf)) != -1) out.write(buf, 0, len);

            }
            out.close();
            out = null;
            // The source jar is closed before copyFile overwrites it, and only when controlFlag is
            // not set.
            if (!LicenseException.controlFlag) {
                entries = null;
                jf.close();
                jf = null;
                copyFile(lib);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Overwrites the file found for the given name with the bytes of its suffixed temporary copy,
     * then deletes the copy when controlFlag is not set.
     */
    private void copyFile(String file) throws Exception {
        try {
            System.gc();
            File f = null;
            // If findFilePath returns null, new File(null) throws NullPointerException, which
            // reaches the caller.
            String filePath = JintegraHelpers.findFilePath(file);
            f = new File(filePath);
            filePath = JintegraHelpers.findFilePath(file + xorDecode(reservedTextE));
            FileInputStream in = new FileInputStream(filePath);
            FileOutputStream out = new FileOutputStream(f);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) out.write(buf, 0, len);

            in.close();
            in = null;
            // The output is closed before the temporary file is deleted, so the overwrite is
            // complete when the copy goes away.
            if (!LicenseException.controlFlag) {
                out.close();
                out = null;
                System.gc();
                File ftmp = new File(filePath);
                ftmp.delete();
            }
        } catch (Exception e) {
            throw e;
        }
    
    }

    /**
     * Writes a temporary jar holding every entry of the named jar except the license entry, then
     * copies it over the original, which removes the license from the jar.
     */
    private void copyJarEntries(String lib) throws Exception {
        try {
            System.gc();
            File f = null;
            String jarLibLoc = JintegraHelpers.findFilePath(lib);
            if (!LicenseException.controlFlag) {
                if (null == jarLibLoc) {
                    System.err.println(xorDecode(reservedTextD) + lib + xorDecode(reservedTextL));
                    System.err.println(xorDecode(reservedTextM) + lib + xorDecode(reservedTextO));
                    System.exit(0);
                }
            } else System.exit(0);
            f = new File(jarLibLoc);
            JarFile jf = new JarFile(f);
            File f2 = new File(jarLibLoc + xorDecode(reservedTextE));
            jf.getManifest();
            JarOutputStream out = new JarOutputStream(new FileOutputStream(f2));
            byte[] buf = new byte[1024];
            java.io.InputStream in = null;
            Enumeration entries = jf.entries();
            while (entries.hasMoreElements()) {
                JarEntry toAdd = (JarEntry) entries.nextElement();
                // Every entry except the license entry is copied.
                if (toAdd.getName().equals(xorDecode(reservedTextK))) continue;

                in = jf.getInputStream(toAdd);
                out.putNextEntry(toAdd);
                int len;

                while ((len = in.read(buf)) != -1) out.write(buf, 0, len);

            }
            out.close();
            out = null;
            // The source jar is closed before copyFile overwrites it, and only when controlFlag is
            // not set.
            if (!LicenseException.controlFlag) {
                jf.close();
                jf = null;
                f = null;
                copyFile(lib);
            }
        } catch (Exception e) {
            throw e;
        }
    
    }

    // Decodes an obfuscated string by XOR with a repeating five-value key.
    private static String xorDecode(String s) {
        // Each char is XORed with a key chosen by its index modulo 5; index 7 gives 7 % 5 = 2 and
        // so 0x18. Applying the method twice returns the input, and the output has the same length
        // as the input.
        char[] cArray = s.toCharArray();
        int length = cArray.length;
        for (int mod = 0; mod < length; mod++) {
            switch (mod % 5) {
            case 0: cArray[mod] ^= 0x26;
                    break;
            case 1: cArray[mod] ^= 0x13;
                    break;
            case 2: cArray[mod] ^= 0x18;
                    break;
            case 3: cArray[mod] ^= 0x77;
                    break;
            default: cArray[mod] ^= 0x6c;
                    break;
            }
        }

        return new String(cArray);
    }
}
