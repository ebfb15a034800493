/*
 * Edits the server's startup script (run.bat on Windows, run.sh elsewhere, under bin) and
 * wrapper.conf (under conf) as in-memory line lists. initialize reads both files into the lists,
 * writes a _backup copy of each, and records the highest number used by each numbered wrapper.java
 * key type. The JAVA_OPTS and wrapper methods then search, replace, insert or remove lines in
 * those lists. writeToFile saves both lists, deletes the backups and clears the lists. All of this
 * state lives in one shared instance, so initialize must run before any edit, and edits made after
 * a write work on empty lists.
 */
package com.calvodex.servicedesk.updatemgr.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateEnvironmentVariables {

    //Make this class a singleton class.
    private static Logger logger = Logger.getLogger(UpdateEnvironmentVariables.class.getName());
    /**
     * Created eagerly; the private constructor leaves getInstance as the only way to reach it.
     */
    private static UpdateEnvironmentVariables updateEnvironmentVariables = new UpdateEnvironmentVariables();

    private ArrayList<String> scriptFileData = new ArrayList<String>();
    private ArrayList<String> wrapperFileData = new ArrayList<String>();
    /**
     * Stays null until initialize runs, so addWrapperParameter called before initialize fails on
     * the map lookup.
     */
    private HashMap<String, Integer> parameterTypeMaxData = null;
    /**
     * Read once, when the instance is created; every Windows test below is a substring check on
     * this value.
     */
    String osName = System.getProperty("os.name");
    /**
     * Defaults suit Windows; initialize switches the name to run.sh on other systems.
     */
    String scriptFileName = "run.bat";
    String wrapperFileName = "wrapper.conf";

    private UpdateEnvironmentVariables() {
    }

    public static UpdateEnvironmentVariables getInstance() {
        return updateEnvironmentVariables;
    }

    public void initialize() throws Exception {

        if (osName.indexOf("Windows") < 0) // Unix Commands
        {
            scriptFileName = "run.sh";
        }

        // Each counter starts at -1, so the first new entry of a type that has no existing lines
        // gets number 0, e.g. wrapper.java.classpath.0.
        parameterTypeMaxData = new HashMap<String, Integer>();

        parameterTypeMaxData.put("wrapper.java.additional", -1);
        parameterTypeMaxData.put("wrapper.java.classpath", -1);
        parameterTypeMaxData.put("wrapper.java.library.path", -1);

        // Paths are built from user.dir, so the process must run with the install home as its
        // working directory.
        String filePath = System.getProperty("user.dir") + File.separator + "bin" + File.separator + scriptFileName;
        readFromFile(scriptFileData, filePath);

        filePath = System.getProperty("user.dir") + File.separator + "conf" + File.separator + wrapperFileName;
        readFromFile(wrapperFileData, filePath);
    }

    /**
     * Appends every line to data and mirrors it into filePath_backup; for wrapper.conf it also
     * raises the per-type counters while reading.
     */
    private void readFromFile(ArrayList<String> data, String filePath) throws Exception {
        String line = null;
        BufferedReader reader = null;
        PrintWriter out = null;
        try {
//            A backup of the file is kept in the same folder. It is removed only after the changes are written back to the file.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(filePath))));
            // Any earlier backup at this path is overwritten by the copy made on this read.
            out = new PrintWriter(filePath + "_backup");
            logger.log(Level.INFO, "Started the reader stream for the file - {0}", filePath);

            while ((line = reader.readLine()) != null) {
                data.add(line);
                out.println(line);

                //For Wrapper file: counter for various types of recurring parameter types
                if(filePath.contains("wrapper"))
                {
                    // Both the key and "=" are found as substrings anywhere in the line, so
                    // commented lines also qualify.
                    if((line.contains("wrapper.java.additional") || line.contains("wrapper.java.classpath") || line.contains("wrapper.java.library.path")) && line.contains("="))
                    {
                        // Splits the key, e.g. "#wrapper.java.additional.7=-Xmx1g" gives type
                        // "wrapper.java.additional" and number 7, so commented entries also raise
                        // the counter. Keys without such a number (e.g. wrapper.java.additional.auto_bits)
                        // leave the counters alone.
                        String parameterType = line.substring(0, line.indexOf("="));

                        String parameterTypeNo = parameterType.substring(parameterType.lastIndexOf(".")+1, parameterType.length());
                        parameterType = parameterType.substring(0, parameterType.lastIndexOf("."));
                        // Removing "rem " and "#" maps commented keys onto the same type; any
                        // other leftover text makes the map lookup below return null, and the line
                        // is skipped.
                        parameterType = parameterType.replace("rem ", "").replace("#", "").trim();

                        Integer max = parameterTypeMaxData.get(parameterType);
                        // The digit check keeps parseInt from throwing on suffixes such as
                        // auto_bits, which become -1 and never beat a counter.
                        int typeNo = parameterTypeNo.matches("[0-9]+") ? Integer.parseInt(parameterTypeNo) : -1;

                        // Counters only rise here, so each one ends up holding the highest number
                        // seen for its type.
                        if(max != null && typeNo > max)
                        {
                            parameterTypeMaxData.put(parameterType,typeNo);
                        }
                    }
                }
            }
            out.flush();
            logger.log(Level.INFO, "Completed reading script file - {0}", filePath);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while loading file - {0} ", filePath);
            // The backup may be incomplete at this point, because reading stopped part way
            // through.
            throw ex;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Overwrites the file with the collected lines and deletes the backup once the write succeeds.
     * On failure the backup stays and the error is rethrown.
     */
    private void writeToFile(ArrayList<String> data, String fileName) throws Exception {
        PrintWriter writer = null;
        try {
            logger.log(Level.INFO, "Writing modified (if any) changes to file: {0}", fileName);
            File file = new File(fileName);
            writer = new PrintWriter(file);
            for (String line : data) {
                writer.println(line);
            }
            writer.flush();
            // Rewriting run.sh through PrintWriter leaves its permission bits as they were, so
            // they are set again: writable by the owner and executable by everyone.
            if(fileName.contains("run.sh")){
                file.setWritable(true, true);
                file.setExecutable(true, false);
            }

            logger.log(Level.INFO, "Updated the {0} file successfully.", file);
            File backUpFile = new File(fileName+"_backup");
            if(backUpFile.exists())
            {
              backUpFile.delete();
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while writing back to file - {0}", fileName);
            logger.log(Level.SEVERE, "Original data is stored in {0}_backup", fileName);
            throw ex;
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                    logger.log(Level.INFO, "Closed writer stream used for writing to file - {0} ",fileName);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The list is cleared even when writing failed, so pending edits are lost then and
            // only the _backup file keeps the earlier contents.
            data.clear();
        }
    }

    /**
     * Writes the collected contents of run.bat or run.sh and wrapper.conf
     * back to their files and clears the collected data.
     */
    public void writeToFile() throws Exception {

        String file = System.getProperty("user.dir") + File.separator + "bin" + File.separator + scriptFileName;
        // If the script write throws, wrapper.conf is not written and its list keeps its edits.
        writeToFile(scriptFileData, file);
        file = System.getProperty("user.dir") + File.separator + "conf" + File.separator + wrapperFileName;
        writeToFile(wrapperFileData, file);
        scriptFileData.clear();
        wrapperFileData.clear();
    }

    public void setJava_optsParameter(String parameterName) throws Exception {

        // A null value adds or keeps the name as a bare flag, dropping any existing value.
        setJava_optsParameter(parameterName, null);
    }

    /**
     * Replaces the parameter on the first JAVA_OPTS line that contains its name. When the name is
     * absent, it appends the parameter to the JAVA_OPTS line that carries -Dcatalina.home. If
     * neither line exists, nothing changes and no error is raised.
     */
    public void setJava_optsParameter(String parameterName, String newValue) throws Exception {
        String value = null;
        int i=0, scriptFileDataSize;
        try {
            value = getJava_optsParameterValue(parameterName);
            if (value != null) {

                scriptFileDataSize = scriptFileData.size();
                for (i = 0; i < scriptFileDataSize; i++) {
                    String line = scriptFileData.get(i);
                    if (line.contains(parameterName) && line.contains("JAVA_OPTS")) {

                        if(osName.contains("Windows"))
                        {
                            // Windows values are kept in quotes, so quotes are added to both the
                            // old value, which must match the text, and the new one. For example,
                            // -Xmx=512m with new value 1g becomes -Xmx="1g".
                            value = value.isEmpty() ? value : "\""+value+"\"";
                            newValue = (newValue == null) ? null : "\""+newValue+"\"";
                        }
                        // Without a new value the name stays as a flag; a flag without a value is
                        // matched as a whole option.
                        String newEntry = (newValue == null) ? parameterName : parameterName + "=" + newValue;
                        // For example, with run.sh, JAVA_OPTS="$JAVA_OPTS -Dfoo" and new value 1
                        // becomes JAVA_OPTS="$JAVA_OPTS -Dfoo=1". A valued entry is swapped as the
                        // exact text name=oldValue.
                        line = value.isEmpty() ? line.replaceFirst(Pattern.quote(parameterName) + "(?=[ \"]|$)", Matcher.quoteReplacement(newEntry))
                                : line.replace(parameterName + "=" + value, newEntry);
                        scriptFileData.set(i, line);
                        logger.log(Level.INFO, "Successfully updated parameter {0}={1} at line: {2}", new Object[]{parameterName, newValue, scriptFileData.get(i)});
                        return;
                    }
                }
            } else {

                scriptFileDataSize = scriptFileData.size();
                for (i = 0; i < scriptFileDataSize; i++) {
                    String line = scriptFileData.get(i);
                    if (line.contains("-Dcatalina.home") && line.contains("JAVA_OPTS")) {

                        if (osName.indexOf("Windows") < 0) // For Unix Command
                        {
                            if (newValue != null) {
                                // The Unix line is taken to end with its closing quote; that last
                                // character is cut and added back after the new entry, e.g.
                                // ...-Dcatalina.home=x" becomes ...-Dcatalina.home=x -Dy=1".
                                line = line.substring(0, line.length() - 1) + " " + parameterName + "=" + newValue + "\"";
                            } else {
                                line = line.substring(0, line.length() - 1) + " " + parameterName + "\"";
                            }
                        } else // For Command Line prompt - Windows
                        {
                            if (newValue != null) {
                                // The Windows line has no closing quote, so the entry is appended
                                // at the end with only the value quoted.
                                line = line + " " + parameterName + "=\"" + newValue + "\"";
                            } else {
                                line = line + " " + parameterName;
                            }
                        }
                        scriptFileData.set(i, line);
                        return;
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while trying to add/update parameter: {0}={1} at line: {2}",
                    new Object[]{parameterName, newValue, scriptFileData.get(i)});
            throw ex;
        }
    }

    /**
     * Returns the text after "name=" up to the next space, taken from the first JAVA_OPTS line
     * that contains the name as a substring; an empty text for a flag without "=value"; null if
     * there is none.
     */
    public String getJava_optsParameterValue(String parameterName) {
        String line;
        int scriptFileDataSize = scriptFileData.size();
        for (int i = 0; i < scriptFileDataSize; i++) {
            line = scriptFileData.get(i);
            if ((line != null) && line.contains(parameterName) && line.contains("JAVA_OPTS")) {
                // Looks only at the character right after the first occurrence of the name;
                // anything other than "=" means a flag.
                if (!line.startsWith("=", line.indexOf(parameterName) + parameterName.length())) {
                    return "";
                }
                // The +1 skips the "=" sign.
                int oldValueStartingIndex = line.indexOf(parameterName) + parameterName.length() + 1;
                int oldValueEndingIndex = line.indexOf(" ", oldValueStartingIndex);

                if (oldValueEndingIndex == -1 && osName.indexOf("Windows") < 0) {
                    // On Unix a value that runs to the end of the line loses the final closing
                    // quote, e.g. JAVA_OPTS="$JAVA_OPTS -Xmx=1g" yields 1g.
                    oldValueEndingIndex = line.length() - 1;
                } else if (oldValueEndingIndex == -1) {
                    oldValueEndingIndex = line.length();
                }
                String value = line.substring(oldValueStartingIndex, oldValueEndingIndex);
                if(osName.contains("Windows") && value.startsWith("\"") && value.endsWith("\""))
                {
                    // Quoted Windows values are returned bare; setJava_optsParameter adds the
                    // quotes back when it matches.
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        
        return null;
    }

    /**
     * Removes the parameter from the first JAVA_OPTS line that contains its name. If only the
     * JAVA_OPTS assignment itself is left on that line, the whole line is deleted.
     */
    public void removeJava_otpsParameter(String parameterName) throws Exception {

        
        String oldPropertyAndValue = null;

        String value = getJava_optsParameterValue(parameterName);
        if (value == null) {
            logger.log(Level.INFO, "JAVA_OPTS parameter :{0} is not present to remove", parameterName);
        } else {
            logger.log(Level.INFO, "Removing JAVA_OPTS parameter :{0}", parameterName);
            int scriptFileDataSize = scriptFileData.size();
            for (int i = 0; i < scriptFileDataSize; i++) {
                String line = scriptFileData.get(i);
                if ((line != null) && line.contains(parameterName) && line.contains("JAVA_OPTS")) {
                    // On Windows the unquoted form is removed first, then the value is quoted so
                    // that the next step removes the quoted form too. For example, both " -Xmx=1g"
                    // and " -Xmx=\"1g\"" go.
                    if(osName.contains("Windows") && !value.isEmpty()){
                       oldPropertyAndValue = " "+parameterName+"="+value;
                       line = line.replace(oldPropertyAndValue, "");
                       value = "\""+value+"\"";
                    }
//                    For linux and for windows without value.
                    oldPropertyAndValue = " "+parameterName+"="+value;
                    // A flag is removed together with its leading space, and only when a space,
                    // quote or line end follows it, so -Dfoo leaves -Dfoobar alone.
                    line = value.isEmpty() ? line.replaceFirst(" " + Pattern.quote(parameterName) + "(?=[ \"]|$)", "") : line.replace(oldPropertyAndValue, "");

                    boolean isEmpty;
                    if(osName.contains("Windows"))
                        isEmpty=line.replace("set JAVA_OPTS=%JAVA_OPTS%", "").replace("rem", "").trim().isEmpty();
                    else
                        isEmpty=line.replace("JAVA_OPTS=\"$JAVA_OPTS", "").replace("#", "").replace("\"", "").trim().isEmpty();

                    if(isEmpty)
                    {
                        // Removing while looping is fine here because the method returns straight
                        // after.
                        scriptFileData.remove(i);
                        logger.log(Level.INFO, "Successfully removed JAVA_OPTS parameter :{0}", parameterName);
                        return;
                    }
                    else
                    {
                       scriptFileData.set(i, line);
                       logger.log(Level.INFO, "Parameter not empty so not removing:{0}", parameterName);
                       return;
                    }
                }
            }
        }
    }

    /**
     * Inserts a new assignment line after the last line that starts with the JAVA_OPTS assignment,
     * commented or not, so it extends the value built so far; at the end when there is none.
     */
    public void addRunJava_optsParameter(String parameter, boolean isCommentedEntry) throws Exception {

        try {
            int scriptFileDataSize = scriptFileData.size();
            // Defaults to the last index, so the +1 below appends at the end; an empty list gets
            // the line at index 0.
            int insertPosition = scriptFileData.size() - 1;

            String prefix = "set JAVA_OPTS=%JAVA_OPTS% " + parameter;
            String comment = "rem ";
            String condition = "set JAVA_OPTS";

            if (osName.indexOf("Windows") < 0) // Unix Commands
            {
                prefix = "JAVA_OPTS=\"$JAVA_OPTS " + parameter + "\"";
                comment = "#";
                condition = "JAVA_OPTS";
            }

            for (int i = 0; i < scriptFileDataSize; i++) {
                String line = scriptFileData.get(i);
                // Every comment marker in the line is removed before the test, so commented
                // assignments also move the insert point; on Unix any line starting with JAVA_OPTS
                // matches.
                if (line != null && line.replace(comment,"").trim().startsWith(condition)) {

                    // Get line that contains the text "set JAVA_OPTS" - for command prompt in windows and
                    // "JAVA_OPTS" for unix. Will be storing the last matching index.
                    insertPosition = i;
                }
            }

            if (isCommentedEntry) {
                // A commented entry is the same assignment with rem or # in front of it.
                scriptFileData.add(insertPosition + 1, comment +prefix); //Inserting after the last occurence of "set JAVA_OPTS" line.

            } else {
                scriptFileData.add(insertPosition + 1, prefix); //Inserting after the last occurence of "set JAVA_OPTS" line.

            }

        } catch (Exception ex) {
            throw ex;
        }
    }
    //Default parameterValue is null, default isCommentedEntry is false

    public void addWrapperParameter(String parameterType, String parameter) throws Exception {

        // Adds the parameter with no value and leaves it uncommented.
        addWrapperParameter(parameterType, parameter, null, false);
    }

    /**
     * Numbered types (additional, classpath, library.path) get the next number after the highest
     * seen and go right after the last line of that type (at the end when there is none); other
     * types replace the line starting with "type=" or are appended at the end.
     */
    public void addWrapperParameter(String parameterType, String parameter, String parameterValue, boolean isCommentedEntry) throws Exception {

        try {
            String line;
            int wrapperFileDataSize = wrapperFileData.size();
            int insertPosition = wrapperFileData.size();

            // Null for types without a counter; it is only read in the numbered branch.
            Integer max = parameterTypeMaxData.get(parameterType);
            if (parameterType.equals("wrapper.java.additional") || parameterType.equals("wrapper.java.classpath") || parameterType.equals("wrapper.java.library.path"))
            {
//                 Find the position upto which we find wrapper.java.additional*, wrapper.java.classpath* or wrapper.java.library.path*
//                 Append Parameter at the end of the line.
//                    wrapper.java.additional.number=Parameter=Parameter_Value

                 for(int i=0;i<wrapperFileDataSize;i++)
                 {
                     line = wrapperFileData.get(i);
                     // Matches commented lines too, because "type." is found anywhere in the line.
                     if(line!=null && line.contains(parameterType+"."))
                     {
                         // The parameter already exists, so the method returns without adding a
                         // duplicate. The value is changed only when a new one is given and text
                         // follows the parameter.
                         if(line.contains(parameter))
                         {
                             // Parameter already exists. Just update their values
                             //getting old value

                             int oldValueStartingIndex = line.indexOf(parameter)+ parameter.length() + 1;
                             int oldValueEndingIndex = line.length();
                             if(oldValueEndingIndex > oldValueStartingIndex && parameterValue != null)
                             {
                                String oldValue = line.substring(oldValueStartingIndex,oldValueEndingIndex);
                                line = line.replace(parameter+"="+oldValue,parameter+"="+parameterValue);
                                wrapperFileData.set(i,line);
                                logger.log(Level.INFO, "Successfully updated {0} in wrapper.conf file", line);
                             }
                             return;
                         }
                         insertPosition = i; //Getting last occurrence of this parameter type
                     }
                 }
           }
            else
            {
                 for(int i=0;i<wrapperFileDataSize;i++)
                 {
                     line = wrapperFileData.get(i);
                     // The line must start with "type=", so a commented line such as "#type=..."
                     // is not replaced; a replacement never adds a comment mark.
                     if(line.startsWith(parameterType+"="))
                     {
                         if(parameterValue!=null)
                         {
                             parameter = parameter+"="+parameterValue;
                         }
                         String temp = parameterType+"="+parameter;
                         wrapperFileData.set(i, temp);
                         logger.log(Level.INFO, "Successfully updated {0} with {1} in wrapper.conf file",new Object[]{line,temp});
                         return;
                     }
                 }
            }
            if(parameterValue!=null)
            {
                parameter = parameter+"="+parameterValue;
            }

            String temp = parameterType+"="+parameter;
            if (parameterType.equals("wrapper.java.additional") || parameterType.equals("wrapper.java.classpath") || parameterType.equals("wrapper.java.library.path"))
            {
                // For example, a highest additional number of 7 gives the new line
                // wrapper.java.additional.8=..., and the counter stores 8. Commented entries use
                // up numbers as well.
                max = max+1; // Adding the new Item, so max = max+1;
                parameterTypeMaxData.put(parameterType,max);  //Update the parameterTypeMaxData map
                temp =parameterType+"."+max+"="+parameter;
                // Goes just after the last line of this type; when there is none, insertPosition
                // is already the list size, and the min keeps it there.
                insertPosition = Math.min(insertPosition+1, wrapperFileDataSize);
            }

            if (isCommentedEntry)
            {
                wrapperFileData.add(insertPosition, "#"+temp);
            }
            else
            {
                wrapperFileData.add(insertPosition, temp);
            }

           logger.log(Level.INFO, "Successfully added {0} to the wrapper.conf file at line {1}.",new Object[]{temp,insertPosition});
       } catch (Exception ex) {

           // By this point parameter may already include "=value".
           logger.log(Level.SEVERE, "Could not add {0}={1} to the wrapper.conf file", new Object[]{parameterType, parameter});
           throw ex;
       }
    }

    /**
     * Removes only the first line containing both strings, commented or not, and lowers the type's
     * counter by one when that line carried the highest number.
     */
    public void removeWrapperParameter(String parameterType,String parameter) throws Exception
    {
        logger.log(Level.INFO, "Removing parameter :{0} from Wrapper.conf file", parameter);
        String line;

        int wrapperFileDataSize = wrapperFileData.size();
        for (int i = 0; i < wrapperFileDataSize; i++)
        {
           line = wrapperFileData.get(i);
           // Both strings are matched as substrings anywhere in the line.
           if ((line != null) && line.contains(parameterType) && line.contains(parameter))
            {
                    wrapperFileData.remove(i);
                    Integer max = parameterTypeMaxData.get(parameterType);
                    // For example, with a counter of 8, removing ...additional.8=-Dx sets it to 7;
                    // removing number 5 leaves it at 8, so the next entry gets 9.
                    if (max != null && line.contains(parameterType + "." + max + "=")) {
                        parameterTypeMaxData.put(parameterType,max-1);
                    }
                    logger.log(Level.INFO, "Successfully removed Wrapper.conf file parameter :{0}", parameter);
                    return;
            }
        }
        logger.log(Level.INFO, "Could not find parameter :{0} to remove from wrapper.conf file", parameter);
    }
}
