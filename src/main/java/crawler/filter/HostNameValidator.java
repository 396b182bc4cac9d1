/*
 * Validates host names by syntax and by a suffix table that is read once from a file into a static
 * map, so initialize must run before getInstance and valid. valid scans right to left; at each
 * dot, the suffix to its right updates how many more labels the name needs, and the name passes
 * only if that count drops to zero or below at the end.
 */
package crawler.filter;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Scanner;

public class HostNameValidator {

    /**
     * 妥当なホスト名かどうかを返す。
     *
     * @param host 判定に使用される文字列
     * @return 妥当なホストならtrue, 不正な場合false.
     */
    public boolean valid(String host) {
        int charCount = 0;
        // With no matching suffix the count stays near MAX_VALUE, so the name fails.
        int toRequireLevel = Integer.MAX_VALUE;

        // Accepted characters are lowercase ASCII letters, digits, '-' and dots; uppercase fails.
        for (int index = host.length() - 1 ; index >= 0 ; index--) {
            char c = host.charAt(index);

            // 空白文字が存在すれば False
            if (Character.isSpaceChar(c)) {
                return false;
            }

            // Dot単位で末尾からFQDNを走査
            if (c == '.') {
                // 0-len
                if (charCount == 0) {
                    // An empty label, as in "a..b" or a trailing dot, fails.
                    return false;
                }

                // ラベル先頭の'-' error
                if (host.charAt(index + 1) == '-') {
                    // index+1 is in range because a non-zero charCount means label characters
                    // follow.
                    return false;
                }

                // dotがある: ここまでの末尾部分を調査
                String element = host.substring(index + 1, host.length());

                // 必要なレベル数を減らし、tldsMapにあればその値に切り替え
                toRequireLevel--;
                // If "com" maps to 1, "example.com" gets 1 at the dot before "com" and the final
                // check makes it 0, so it passes; "com" alone ends at MAX_VALUE-1 and fails.
                if (tldsMap.containsKey(element)) {
                    toRequireLevel = tldsMap.get(element);
                }

                // 初期化
                charCount = 0;
            }
            // ASCII以外の文字は不可
            else if (c > 0x7F) {
                return false;
            }
            // ラベル末尾が'-' 
            else if (charCount == 0 && c == '-') {
                // Scanning backwards, a charCount of 0 means this is the label's last character.
                return false;
            }
            // 有効な文字に限った
            else if ((c == '-') || ('0' <= c && c <= '9') | ('a' <= c && c <= 'z')) {
                charCount++;
            } else {
                return false;
            }
        } // end of for文

        // 先頭'-' error
        if (host.length() == 0 || host.charAt(0) == '-') {
            return false;
        }

        // The leftmost label has no dot before it, so its emptiness, as in ".com", is caught here.
        if (charCount == 0) {
            return false;
        }

        // Counts the leftmost label itself.
        if (--toRequireLevel > 0) {
            return false;
        }

        return true;
    }

    private static HostNameValidator instance = null;
    private static HashMap<String, Integer> tldsMap;

    // シングルトンであるために隠す..
    private HostNameValidator() {}

    /**
     * Allows a single call; the table is filled before instance is set, so a failed read leaves
     * getInstance throwing.
     */
    public static void initialize(String filePath) throws FileNotFoundException {
        if (instance != null) {
            throw new RuntimeException("Don't initialize twice.");
        }
        readValidTlds(filePath);
        instance = new HostNameValidator();
    }

    public static HostNameValidator getInstance() {
        if (instance == null) {
            throw new RuntimeException("You must call HostNameValidator.initialize at first.");
        }
        return instance;
    }

    /**
     * ファイルから有効なドメイン文字列リストを取得して、tldsMapに格納する
     *
     * @param filePath 読み込むファイル
     */
    private static void readValidTlds(String filePath) throws FileNotFoundException {
        Scanner s = new Scanner(new File(filePath), "UTF-8");
        tldsMap = new HashMap<String, Integer>();

        // 1 行ずつ読み込む
        while(s.hasNext()) {
            String line = s.nextLine();

            // 前後の空白文字を除去
            line = line.trim();

            // 空行と"//"で始まるコメント行は飛ばす
            if (line.length() == 0) {
                continue;
            } else if (line.length() >= 2 && line.charAt(0) == '/' && line.charAt(1) == '/') {
                continue;
            }

            // 先頭文字で必要なレベル数を決める ('*': 2, '!': 0, それ以外: 1)
            if (line.charAt(0) == '*') {
                // substring(2) drops a leading "*." so "*.foo" is stored as "foo"; with 2,
                // "a.b.foo" passes but "b.foo" fails, and a later line for the same suffix
                // overwrites it.
                tldsMap.put(line.substring(2), 2);
            } else if (line.charAt(0) == '!') {
                tldsMap.put(line.substring(1), 0);
            } else {
                tldsMap.put(line, 1);
            }
        }
        s.close();
    }
}
