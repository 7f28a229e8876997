package com.evritia.skedio.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import au.com.bytecode.opencsv.CSVWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Utility methods for reading / writing DB schema and data files.
 */
public class DbFileUtils {
    /**
     * Executes an SQL script from the assets using a <code>SQLiteDatabase</code> instance.
     *
     * @param context     the application context
     * @param db          the database instance
     * @param assetPath   the asset path of the script
     */
    public static void executeAssetScript(Context context, SQLiteDatabase db, String assetPath) {
        try (InputStream is = context.getAssets().open(assetPath)) {
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String line;
            while ((line = br.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    db.execSQL(line);
                }
            }
            br.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a Cursor to a CSV file, a NULL value as NULL, and closes the cursor.
     *
     * @param cursor   the cursor
     * @param outFile  the output file
     */
    public static void writeCursorToCsv(Cursor cursor, File outFile) {

        try (cursor; CSVWriter csvWriter = new CSVWriter(new FileWriter(outFile), ',', '\0', '\0')) {
            int columnCount = cursor.getColumnCount();
            String[] rowValues = new String[columnCount];
            while (cursor.moveToNext()) {
                for (int i = 0; i < columnCount; i++) {
                    String value = cursor.getString(i);
                    rowValues[i] = value == null ? "NULL" : value.replace('\n', ' ');
                }
                csvWriter.writeNext(rowValues);
            }
            cursor.close();
            csvWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the schema version number.
     *
     * @param db       the database instance
     * @param version  the schema version
     */
    public static void setSchemaVersion(SQLiteDatabase db, int version) {
        db.execSQL("PRAGMA schema_version = " + version);
    }

    /**
     * Executes the table definitions of an SQL file, one a line. The file may come from elsewhere,
     * so any other statement (ATTACH, PRAGMA ...) is skipped.
     *
     * @param db       the database instance
     * @param inFile   the file to execute
     */
    public static void executeSqlFile(SQLiteDatabase db, File inFile) {
        try (InputStream is = new FileInputStream(inFile)) {
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String line;
            while ((line = br.readLine()) != null) {
                if (line.trim().toUpperCase(Locale.US).startsWith("CREATE TABLE ")) {
                    db.execSQL(line);
                }
            }
            br.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Imports a CSV file to a table.
     *
     * @param db         the database instance
     * @param tableName  the table name
     * @param inFile     the input file
     */
    public static void importCsvToTable(SQLiteDatabase db, String tableName, File inFile) {
        try (InputStream is = new FileInputStream(inFile)) {
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            String prefix = "";
            boolean isInsideStr = false;
            while ((line = br.readLine()) != null) {
                if (tableName.equals("shape")) {
                    // Accumulate lines until every single quote opened so far is matched
                    for (int i = 0; i < line.length(); i++) {
                        if (line.charAt(i) == '\'') {
                            isInsideStr = !isInsideStr;
                        }
                    }

                    if (isInsideStr) {
                        prefix += " " + line;
                        continue;
                    } else if (!prefix.isEmpty()) {
                        line = prefix + " " + line;
                        prefix = "";
                    }
                }
                db.execSQL("INSERT INTO " + tableName + " VALUES (" + line + ")");
            }
            br.close();
            is.close();
            if (isInsideStr) {
                throw new IllegalStateException("Unmatched quotes in the data file");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
