/*
 * Stores sorted byte strings in a double-array trie and tests strings for membership; a key ending
 * in "*" matches every string that starts with the part before the "*". The constructor drops keys
 * already covered by such a wildcard, and build() must run before find. build splits each range of
 * keys by its next byte, places the children at the parent's base plus that byte in bc, and moves
 * what is left of any single-key branch into tail. find walks the same slots, checks each child's
 * parent link and compares the tail remainder.
 */
package crawler.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DoubleArrayTrie implements Serializable {
    private static final long serialVersionUID = -4815357439712369740L;

    // ダブル配列 (base配列とcheck配列を合わせて1つのBC配列とした)
    private BC[] bc;

    // 残った文字列を末尾にまとめて保存する配列
    private byte[] tail;

    /**
     * A positive base is the offset of the node's children, 0 marks a key ending here, and a
     * negative base is minus the offset of the key's rest in tail; check holds the parent index.
     */
    private class BC implements Serializable {
        private static final long serialVersionUID = -2931631946468268870L;
        public int base;
        public int check;

        public BC(int base, int check) {
            this.base = base;
            this.check = check;
        }

        public BC() {}
    }

    /**
     * Past the end of the key, next and current both return 0, which build uses as an end-of-key
     * byte, so a key that is a prefix of another gets its own child at base+0.
     */
    private class ByteStream implements Serializable {
        private static final long serialVersionUID = -5536498610667930283L;
        private byte[] stream; // 格納の文字列のstream
        private int pos; // 何文字目か--0はじまり

        public byte[] array() { return stream; }
        public int pos() { return pos; }

        public ByteStream(String str) {
            stream = str.getBytes();
            pos = 0;
        }

        public byte next() {
            return pos < stream.length ? stream[pos++] : 0;
        }
        public byte current() {
            // 現在の文字を取得
            return pos < stream.length ? stream[pos] : 0;
        }
    }

    private ByteStream[] keys; /* 格納する文字列の配列 */
    private final int MIN_BASE = 1;

    // コンストラクタ、格納する文字列の配列を渡す
    public DoubleArrayTrie(String[] keys) {
        String[] _keys = triming(keys);
        this.keys = new ByteStream[_keys.length];
        for (int i = 0 ; i < _keys.length ; i++) {
            this.keys[i] = new ByteStream(_keys[i]);
        }
        init();
    }

    // キーのトリミングをする ("*"で終わるキーに含まれるキーを取り除く)
    private String[] triming(String[] keys) {
        // Works on sorted input, where keys sharing a wildcard's prefix sort right around it
        // because '*' sorts below letters, digits, '-' and '.'. Earlier matches are nulled going
        // back and later ones are skipped; for example, ["ab","ab*","abc","b"] becomes
        // ["ab*","b"].
        String[] tmp = new String[keys.length];

        for (int i = 0 ; i < keys.length ; i++) {
            tmp[i] = keys[i];
            if (keys[i].endsWith("*")) {
                String prefix = keys[i].substring(0, keys[i].length() - 1);
                for (int j = i - 1 ; 0 <= j && keys[j].startsWith(prefix) ; j--) {
                    tmp[j] = null;
                }
                // Moves i past the run of keys with the prefix, leaving their tmp entries null;
                // the i-- undoes the outer loop's increment.
                for ( ; i < keys.length && keys[i].startsWith(prefix) ; i++) {
                }
                i--;
            }
        }

        List<String> list = new ArrayList<String>();
        for (String str : tmp) {
            if (str != null) {
                list.add(str);
            }
        }

        return list.toArray(new String[0]);
    }

    private void init() {
        // とりあえずkeysの要素数の1.5倍だけ用意しておく
        int size = (int)(keys.length * 1.5);
        // The starting size is only a guess; build grows bc through expand whenever a slot index
        // passes the end.
        bc = new BC[size];
        // One unused leading byte makes every tail offset at least 1, so -offset stays negative
        // and distinct from base 0 and from positive bases.
        tail = new byte[1];

        bc[0] = new BC(MIN_BASE, 0);
    }

    // ダブル配列を構築する
    public void build() {
        // Starts from the root over all keys and advances every key's cursor as it goes.
        build(0, keys.length, 0 , 0);
    }

    // 末尾配列にデータを追加する そして位置/オフセットを返す
    private int addTail(byte[] chs) {
        // Each record is a 2-byte big-endian length followed by the bytes; for example, with a
        // 1-byte tail, adding "*" makes tail [x,0,1,'*'] and returns offset 1.
        int prev = tail.length;
        int length = chs.length;

        // 新たにデータ用に配列を確保 (先頭2バイトは長さ)
        tail = Arrays.copyOf(tail, prev + length + 2);
        tail[prev] = (byte)((length >>> 8) & 0xFF);
        tail[prev + 1] = (byte)((length >>> 0) & 0xFF);

        for (int i = 0 ; i < length ; i++) {
            tail[prev + 2 + i] = chs[i];
        }
        return prev;
    }

    /**
     * Handles keys[begin,end), which share the bytes already read and hang under the node at
     * parent; depth is only passed down.
     */
    private void build(int begin, int end, int parent, int depth) {

        // 現在の文字ごとにキーの範囲を区切る
        List<Integer> separates = new ArrayList<Integer>();
        separates.add(begin);

        // Sorting keeps equal current bytes contiguous, so each pair of neighbouring entries in
        // separates bounds one child.
        for (int i = begin + 1 ; i < end; i++) {
            if (keys[i - 1].current() != keys[i].current()) {
                separates.add(i);
            }
        }
        separates.add(end);

        // baseを決定する
        int base = MIN_BASE;
        
        // Picks the smallest base from MIN_BASE up whose base+byte slot is free for every child,
        // counting slots past the end as free; for the single key "b*", the root gets base 1 and
        // its child slot is 1+98=99.
        outer:
        while (true) {
            for (int i = 0 ; i < separates.size() - 1 ; i++) {
                // すでに使用されているbcであればアウト
                if (isUsed(base + keys[separates.get(i)].current())) {
                    base++;
                    continue outer;
                }
            }
            bc[parent].base = base;
            break;
        }

        // それぞれに対してcheckをつける
        // 再帰的に構築する子ノードの位置を保持しておく
        List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0 ; i < separates.size() - 1 ; i++) {
            int new_begin = separates.get(i);
            int new_end   = separates.get(i + 1);

            // current用 文字を取得してから頭(base)のIndexを考える 
            int index = keys[new_begin].current() + bc[parent].base;

            // expand grows bc to exactly index+1.
            if (index >= bc.length) {
                expand(index + 1);
            }
            bc[index] = new BC();
            // The parent link lets find reject a slot that belongs to another node.
            bc[index].check = parent;

            // 各キーの読み位置を1文字進める
            for (int j = new_begin ; j < new_end ; j++) {
                keys[j].next();
            }

            // キーが1つだけであれば残りをtailへ
            if (new_end - new_begin == 1) {
                // まだ読まれていない部分を取得
                byte[] tail = Arrays.copyOfRange(keys[new_begin].array(), keys[new_begin].pos(), keys[new_begin].array().length);
                // For "b*" under the root, the unread "*" goes to tail offset 1, so the base
                // becomes -1.
                bc[index].base = tail.length == 0 ? 0 : -addTail(tail);
            } else {
                indexes.add(index);
            }
        }

        // 終端に達しないものについては順次再帰的に構築
        int j = 0;
        // Recursion starts only after all siblings are placed, so a child's base search already
        // sees their slots as used.
        for (int i = 0 ; i < separates.size() - 1 ; i++) {
            int new_begin = separates.get(i);
            int new_end   = separates.get(i + 1);
            if (new_end - new_begin != 1) {
                build(new_begin, new_end, indexes.get(j++), depth + 1);
            }
        }
    }

    // base 検証用メソッド Trueが返されればすでに使用済を意味する
    private boolean isUsed(int index) {
        // Indices outside bc count as free; build enlarges the array when it uses one.
        if (index < 0 || bc.length <= index) {
            return false;
        } else if (bc[index] == null) {
            return false;
        }
        return true;
    }

    // 配列展開用
    private void expand(int size) {
        bc = Arrays.copyOf(bc, size);
    }

    // 上で構築した trieを走査して存在するものに対してtrue, 存在しないものに対してfalseを返す
    public boolean find(String str) {
        int index = 0;
        
        // ルートに"*"だけのキーがあれば全てにマッチ
        int aster = bc[0].base + (byte)'*';
        // A root '*' child with base 0 exists only when the key is "*" alone, since triming then
        // removes every other key; it matches any string.
        if (aster < bc.length && bc[aster] != null && bc[aster].check == 0 && bc[aster].base == 0) {
            return true;
        }

        byte[] bs = str.getBytes();

        for (int i = 0 ; i < bs.length ; i++) {
            // まずはベースを計算
            int id = bc[index].base + bs[i];

            // 境界を跨いでいないかと、check値が妥当かを検証
            if (bc.length <= id || id < 0 || bc[id] == null || bc[id].check != index) {
                // An index out of range, an empty slot or a slot linked to another parent means no
                // key has this prefix.
                return false;
            }

            // baseの値によって処理を変える
            int base = bc[id].base;
            // A positive base is an inner node to descend into; 0 means a stored key ends on this
            // byte and matches only if the input ends here too, so "ab" matches "ab" but not
            // "abc"; a negative base points at a single key's rest in tail.
            if (0 < base) {
                index = id;
            } else if (base == 0) {
                // 末尾の場合のみマッチ
                if (i == bs.length - 1) {
                    return true;
                } else {
                    return false;
                }
            } else {
                // tail比較: offsetから長さを読み取り、残りの入力と比較する
                int offset = -base;
                // Reads back the 2-byte length written by addTail.
                int length = (tail[offset] << 8 & 0xFF00) | (tail[offset + 1] & 0xFF);
                byte[] t1 = Arrays.copyOfRange(tail, offset + 2, offset + 2 + length);
                byte[] t2 = Arrays.copyOfRange(bs, i + 1, bs.length);

                // "*" で終わる場合は長さの違いを許す
                if (! (t1[t1.length - 1] == '*' || t1.length == t2.length)) {
                    return false;
                }

                // A wildcard tail may be at most one byte longer than the input's rest, since '*'
                // can match nothing; for example, tail "*" accepts "b" with nothing left.
                if ((t1.length > t2.length + 1)) {
                    return false;
                }
                
                // "*"までどんどん比較
                for (int j = 0 ; j < length ; j++) {
                    try {
                    // Comparing stops at the first '*', which accepts whatever follows; for "b*"
                    // against "bird", tail "*" versus "ird" returns true at j=0.
                    if (t1[j] == '*') {
                        return true;
                    } else if (t2[j] == t1[j]) {
                        continue;
                    } else {
                        return false;
                    }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        throw new ArrayIndexOutOfBoundsException(j + " " + new String(t1) + " " + new String(t2));
                    }
                }

                return true;
            }
        }

        // 最後のチェック
        int base = bc[index].base;
        // Input used up at an inner node matches only if the end-of-key child at base+0 exists
        // with base 0 and links back to this node, that is, a stored key equals the input.
        if (!(bc[base] == null || bc[base].base != 0 || bc[base].check != index)) {
            return true;
        }

        return false;
    }

    private String format = "%4d ";

    /**
     * Prints the slot indices, then base and check per slot (0 for empty slots), then the tail as
     * text.
     */
    public void showBC() {
        System.out.print("      ");
        for (int i = 0 ; i < bc.length ; i++) {
            System.out.printf(format, i);
        }

        System.out.print("\n base ");
        for (int i = 0 ; i < bc.length ; i++) {
            System.out.printf(format, bc[i] != null ? bc[i].base: 0);
        }

        System.out.print("\ncheck ");
        for (int i = 0 ; i < bc.length ; i++) {
            System.out.printf(format, bc[i] != null ? bc[i].check: 0);
        }

        System.out.println("\n" + new String(tail));
    }

    /**
     * With "b*", find gives true for "b", "bird" and "birthday" and false for "c" and "dust",
     * whose slots 100 and 101 lie past bc.
     */
    public static void main(String[] args) {
        String[] keys = {"b*"};
        DoubleArrayTrie dat = new DoubleArrayTrie(keys);
        dat.build();
        dat.showBC();

        System.out.println(dat.find("b"));
        System.out.println(dat.find("bird"));
        System.out.println(dat.find("birthday"));
        System.out.println(dat.find("c"));
        System.out.println(dat.find("dust"));
    }
}
