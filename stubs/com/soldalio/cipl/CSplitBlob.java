// Stand-in for the vendor's tuner middleware (com.soldalio.cipl): it simulates the Wi-Fi tuner and
// its broadcast from a text model (see Model). A table of strings carried as one string: with the
// escape character E, "E c" ends a column, "E r" ends a row and "E E" is a literal E.
package com.soldalio.cipl;

import java.util.ArrayList;
import java.util.List;

public class CSplitBlob {
    private final List<List<String>> mRows = new ArrayList<>();

    /** Null or empty text gives no rows. */
    public CSplitBlob(String blob, char escCh) {
        if (blob == null || blob.isEmpty()) {
            return;
        }
        List<String> row = new ArrayList<>();
        StringBuilder item = new StringBuilder();
        for (int i = 0; i < blob.length(); i++) {
            char c = blob.charAt(i);
            if (c != escCh || i + 1 == blob.length()) {
                item.append(c);
                continue;
            }
            char n = blob.charAt(++i);
            if (n == 'c' || n == 'r') {
                row.add(item.toString());
                item.setLength(0);
                if (n == 'r') {
                    mRows.add(row);
                    row = new ArrayList<>();
                }
            } else {
                item.append(n);
            }
        }
        if (item.length() > 0 || !row.isEmpty()) {
            row.add(item.toString());
            mRows.add(row);
        }
    }

    public int getNumberRows() {
        return mRows.size();
    }

    public int getNumberCols(int row) {
        return row >= 0 && row < mRows.size() ? mRows.get(row).size() : 0;
    }

    /** Null for a missing row or column. */
    public String getItem(int row, int col) {
        return col >= 0 && col < getNumberCols(row) ? mRows.get(row).get(col) : null;
    }

    /** Encodes rows the way the constructor reads them; every row ends with a row break. */
    static String build(char esc, List<String[]> rows) {
        StringBuilder sb = new StringBuilder();
        for (String[] row : rows) {
            for (int c = 0; c < row.length; c++) {
                String s = row[c] == null ? "" : row[c];
                for (int i = 0; i < s.length(); i++) {
                    if (s.charAt(i) == esc) {
                        sb.append(esc);
                    }
                    sb.append(s.charAt(i));
                }
                sb.append(esc).append(c + 1 < row.length ? 'c' : 'r');
            }
        }
        return sb.toString();
    }
}
