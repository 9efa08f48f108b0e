/*
 * Turns script source into gzipped bytecode in two passes over static state. The first pass
 * tokenizes each line, records globals, functions, params, locals and labels, and writes every
 * opcode into its function's buffer, leaving zeroed placeholders for jump and call operands. After
 * the last line, finish patches those placeholders, so a jump or call may name something declared
 * further down. build then writes the header, string table and code table. In directory mode
 * assemble runs once per file, so the static tables are reset on each call, and any fail ends the
 * JVM before anything is saved.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

/**
 * Assembles a UI script source (.ets) into the gzipped ETF bytecode that Panel hands to
 * ScriptInterpreter.load. Usage: java tools/EtfAssembler.java IN.ets OUT.etf, or, for the
 * bundled pack of them all: java tools/EtfAssembler.java src/main/ui src/main/resources/package.ui
 *
 * Source, one statement per line, ';' starts a comment:
 *   stack N                  stack size (default 256)
 *   global NAME...           global variables, numbered in order
 *   func NAME                next function; 0-5 are the entry points init, start, tick,
 *                            advance, paint, close; user functions are 6 and up
 *   param NAME... / local NAME...   the function's arguments / other locals
 *   LABEL:                   jump target inside the current function
 *   MNEMONIC [OPERANDS]      one opcode, see OPS; "push V" picks push8/16/32 by value
 * A value is a number (decimal, 0x hex, 'c'), "text" (a string constant in the ST section),
 * a global name (its index) or a param/local name (0x80000000 | index), as LOAD/STORE expect.
 * "call F" takes its argument count from F's params; "native ID ARGC HASRESULT".
 */
public class EtfAssembler {
	// mnemonic, opcode, operand kinds: L label (u16), F function (u8 argc, u16 index),
	// N native (s16, u8, u8), B byte, S short, I int, V push value
	static final String[] OPS = { "nop 0", "add 1", "sub 2", "mul 3", "div 4", "mod 5",
			"land 6", "lor 7", "and 8", "or 9", "shl 10", "shr 11", "eq 17", "gt 18", "lt 19",
			"jmp 33 L", "jnz 34 L", "jz 35 L", "call 36 F", "ret 37", "retv 38", "native 39 N",
			"load 49", "store 50", "push32 51 I", "push16 52 S", "push8 53 B", "push 0 V",
			"aload 54", "astore 55", "newarray 56 B", "free 57", "newrec 58 S", "fload 59",
			"fstore 60" };

	/**
	 * String constants in first-use order; a constant's index here is its slot in the ST section,
	 * and value() reuses the slot for repeated text.
	 */
	static Vector strings = new Vector();
	static Hashtable globals = new Hashtable();
	static Vector funcs = new Vector(); // of Func
	/**
	 * The function being assembled; it stays null until the first func line, and needFunc rejects
	 * labels, declarations and code before that.
	 */
	static Func cur;
	/**
	 * The source line used in error messages; 0 drops the "line N" prefix, and finish sets it to
	 * each fixup's recorded line.
	 */
	static int line;
	static String file;

	static class Func {
		String name;
		Hashtable vars = new Hashtable();
		int params, locals;
		Hashtable labels = new Hashtable();
		/**
		 * The position is the byte offset of the zeroed operand in code, i.e. just after the
		 * opcode byte.
		 */
		Vector fixups = new Vector(); // {kind, name, position, line}
		ByteArrayOutputStream code = new ByteArrayOutputStream();
		/**
		 * Last opcode written, -1 while empty; finish reads it to decide whether a closing ret is
		 * needed.
		 */
		int lastOp = -1;
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: java tools/EtfAssembler.java IN.ets OUT.etf | SRCDIR OUT.ui");
			System.exit(2);
		}
		File dir = new File(args[0]);
		if (!dir.isDirectory()) {
			save(args[1], assemble(args[0]));
			return;
		}
		// The bundled pack (ResourceArchive's format): "PKG", the data offset, the entry count,
		// per entry UTF "NAME.etf", version 1 (an update must be newer), offset and size; then the data.
		String[] names = dir.list();
		// Sorting makes the entry order, and so the pack bytes, independent of the order the file
		// system lists names in.
		Arrays.sort(names);
		ByteArrayOutputStream index = new ByteArrayOutputStream(), data = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(index);
		int n = 0;
		for (int i = 0; i < names.length; i++) {
			if (!names[i].endsWith(".ets"))
				continue;
			byte[] etf = assemble(new File(dir, names[i]).getPath());
			d.writeUTF(names[i].substring(0, names[i].length() - 4) + ".etf");
			d.writeShort(1);
			// The offset is relative to the start of the data section, not to the start of the
			// pack.
			d.writeInt(data.size());
			d.writeInt(etf.length);
			data.write(etf);
			n++;
		}
		ByteArrayOutputStream pack = new ByteArrayOutputStream();
		DataOutputStream p = new DataOutputStream(pack);
		p.writeBytes("PKG");
		// The header is 3 + 4 + 2 = 9 bytes. One entry "a.etf" takes 7 bytes of UTF plus 2 + 4 +
		// 4, so its data starts at 9 + 17 = 26.
		p.writeInt(9 + index.size());
		p.writeShort(n);
		index.writeTo(p);
		data.writeTo(p);
		save(args[1], pack.toByteArray());
	}

	static void save(String path, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		out.write(data);
		out.close();
		System.out.println(path + ": " + data.length + " bytes");
	}

	/** One .ets source as gzipped ETF. */
	static byte[] assemble(String path) throws IOException {
		// Reset because directory mode calls assemble once per file; otherwise one file's globals,
		// strings and functions would carry into the next.
		strings = new Vector();
		globals = new Hashtable();
		funcs = new Vector();
		cur = null;
		file = path;
		FileInputStream in = new FileInputStream(path);
		String src = new String(in.readAllBytes(), "UTF-8");
		in.close();
		int stack = 256;
		String[] lines = src.split("\n", -1);
		for (line = 1; line <= lines.length; line++) {
			String[] t = tokens(lines[line - 1]);
			if (t.length == 0)
				continue;
			// A label records the current code size, the byte offset of the next instruction in
			// this function.
			if (t[0].endsWith(":") && t.length == 1) {
				needFunc();
				String l = t[0].substring(0, t[0].length() - 1);
				if (cur.labels.put(l, Integer.valueOf(cur.code.size())) != null)
					fail("duplicate label " + l);
			} else if (t[0].equals("stack")) {
				stack = number(arg(t, 1));
			} else if (t[0].equals("global")) {
				for (int i = 1; i < t.length; i++)
					declare(globals, t[i], globals.size());
			} else if (t[0].equals("func")) {
				cur = new Func();
				cur.name = arg(t, 1);
				funcs.addElement(cur);
			} else if (t[0].equals("param") || t[0].equals("local")) {
				needFunc();
				// Indices are params + locals at declaration time, so params come first. For
				// example, "param a b" and then "local c" give a=0, b=1 and c=2.
				if (cur.code.size() > 0 || (t[0].equals("param") && cur.locals > 0))
					fail("declare params, then locals, before the code");
				for (int i = 1; i < t.length; i++) {
					declare(cur.vars, t[i], cur.params + cur.locals);
					if (t[0].equals("param"))
						cur.params++;
					else
						cur.locals++;
				}
			} else {
				needFunc();
				instruction(t);
			}
		}
		line = 0;
		if (funcs.size() < 6)
			fail("the six entry functions 0-5 are required");
		// Patching waits until every line has been read so calls can resolve functions declared
		// later in the file.
		for (int i = 0; i < funcs.size(); i++)
			finish((Func) funcs.elementAt(i), i);
		byte[] etf = build(stack, path);
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(zipped);
		gz.write(etf);
		gz.close();
		System.out.println(path + ": " + funcs.size() + " functions, " + strings.size()
				+ " strings, " + etf.length + " bytes (" + zipped.size() + " gzipped)");
		return zipped.toByteArray();
	}

	static void instruction(String[] t) {
		String spec = null;
		for (int i = 0; i < OPS.length; i++)
			if (OPS[i].startsWith(t[0] + " "))
				spec = OPS[i];
		if (spec == null)
			fail("unknown mnemonic " + t[0]);
		String[] s = spec.split(" ");
		int op = Integer.parseInt(s[1]);
		String kind = s.length > 2 ? s[2] : "";
		// Operand kind N takes three words; every other kind takes one, and ops with no kind take
		// none.
		if (t.length != 1 + (kind.equals("") ? 0 : kind.equals("N") ? 3 : 1))
			fail("wrong operand count for " + t[0]);
		if (kind.equals("V")) {
			int v = value(t[1]);
			// The narrowest push is chosen: 100 becomes push8, 300 becomes push16. A string or
			// variable reference has the high bit set, so it never fits a short and always becomes
			// push32.
			kind = v == (byte) v ? "B" : v == (short) v ? "S" : "I";
			op = kind.equals("B") ? 53 : kind.equals("S") ? 52 : 51;
		}
		cur.code.write(op);
		cur.lastOp = op;
		if (kind.equals("L") || kind.equals("F")) {
			cur.fixups.addElement(new Object[] { kind, t[1], Integer.valueOf(cur.code.size()),
					Integer.valueOf(line) });
			// The placeholder is 2 bytes for a label offset and 3 for a call (argc byte and 16-bit
			// index).
			write(cur.code, kind.equals("L") ? 2 : 3, 0);
		} else if (kind.equals("N")) {
			// The operands are the native id as s16, the argument count as u8, and the has-result
			// flag as 0 or 1.
			write(cur.code, 2, checked(number(t[1]), -32768, 32767));
			write(cur.code, 1, checked(number(t[2]), 0, 255));
			write(cur.code, 1, checked(number(t[3]), 0, 1));
		} else if (kind.equals("B")) {
			write(cur.code, 1, checked(value(t[1]), -128, 127));
		} else if (kind.equals("S")) {
			write(cur.code, 2, checked(value(t[1]), -32768, 32767));
		} else if (kind.equals("I")) {
			write(cur.code, 4, value(t[1]));
		}
	}

	/** Resolves labels and calls; user functions get a closing ret. */
	static void finish(Func f, int index) {
		boolean open = f.lastOp != 37 && f.lastOp != 38;
		// Only user functions get an extra ret. It is also added when a label points at the very
		// end, because a jump there needs an instruction to land on even if the code already ends
		// in ret. Hashtable.contains tests values, so it checks the label positions.
		if (index > 5 && (open || f.labels.contains(Integer.valueOf(f.code.size()))))
			f.code.write(37);
		byte[] code = f.code.toByteArray();
		for (int i = 0; i < f.fixups.size(); i++) {
			Object[] fx = (Object[]) f.fixups.elementAt(i);
			int at = ((Integer) fx[2]).intValue();
			line = ((Integer) fx[3]).intValue();
			int target;
			if (fx[0].equals("L")) {
				Integer pos = (Integer) f.labels.get(fx[1]);
				if (pos == null)
					fail("unknown label " + fx[1]);
				target = pos.intValue();
			} else {
				int fn = -1;
				for (int j = 0; j < funcs.size(); j++)
					if (((Func) funcs.elementAt(j)).name.equals(fx[1]))
						fn = j;
				if (fn < 0)
					fail("unknown function " + fx[1]);
				if (fn <= 5)
					fail("entry functions 0-5 cannot be called (their ret leaves run)");
				// A call operand starts with the callee's param count; for example, a callee with
				// two params at index 7 gives the bytes 02 00 07.
				code[at++] = (byte) ((Func) funcs.elementAt(fn)).params;
				target = fn;
			}
			// Both kinds store a big-endian 16-bit target: a byte offset within this function for
			// labels, or a function index for calls.
			code[at] = (byte) (target >> 8);
			code[at + 1] = (byte) target;
		}
		f.code.reset();
		f.code.write(code, 0, code.length);
	}

	static byte[] build(int stack, String path) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(0x45474C00);
		out.write(new byte[8]);
		out.writeShort(globals.size());
		out.writeShort(checked(stack, 1, 65535));
		// Only '/' is treated as a separator, so the stored name is the part after the last slash,
		// without .ets.
		String name = path.substring(path.lastIndexOf('/') + 1);
		string(out, name.endsWith(".ets") ? name.substring(0, name.length() - 4) : name);
		string(out, "");
		out.writeInt(0);
		// The ST section is written only when at least one string constant was used.
		if (strings.size() > 0) {
			ByteArrayOutputStream st = new ByteArrayOutputStream();
			for (int i = 0; i < strings.size(); i++)
				string(new DataOutputStream(st), (String) strings.elementAt(i));
			out.writeShort(0x5354);
			out.writeShort(checked(strings.size(), 1, 32767));
			out.writeShort(checked(st.size(), 1, 32767));
			st.writeTo(out);
		}
		ByteArrayOutputStream ct = new ByteArrayOutputStream();
		DataOutputStream c = new DataOutputStream(ct);
		// Functions are written in declaration order, which is the index that call operands and
		// the entry numbers 0-5 refer to.
		for (int i = 0; i < funcs.size(); i++) {
			Func f = (Func) funcs.elementAt(i);
			byte[] n = f.name.getBytes("UTF-8");
			c.writeByte(checked(n.length, 0, 255));
			c.write(n);
			c.writeShort(f.locals);
			c.writeInt(f.code.size());
			f.code.writeTo(c);
		}
		out.writeShort(0x4354);
		out.writeShort(checked(funcs.size(), 1, 32767));
		out.writeInt(ct.size());
		ct.writeTo(out);
		return bytes.toByteArray();
	}

	/** ETF string: a length byte (or two, high bit set, from 128 chars), then UTF-16BE chars. */
	static void string(DataOutputStream out, String s) throws IOException {
		if (s.length() < 128)
			out.writeByte(s.length());
		else
			out.writeShort(0x8000 | checked(s.length(), 0, 32767));
		// The length counts UTF-16 units, so "abc" becomes 03 followed by 6 bytes, and a 200-char
		// string becomes 80 C8 followed by 400 bytes.
		out.writeChars(s);
	}

	static int value(String t) {
		// Lookup order is string, then param or local, then global, then number, so a local
		// shadows a global of the same name. Strings and locals both carry the high bit; for
		// example, the second distinct string gives 0x80000001.
		if (t.startsWith("\"")) {
			String s = t.substring(1);
			int i = strings.indexOf(s);
			if (i < 0) {
				i = strings.size();
				strings.addElement(s);
			}
			return 0x80000000 | i;
		}
		Integer v = (Integer) cur.vars.get(t);
		if (v != null)
			return 0x80000000 | v.intValue();
		v = (Integer) globals.get(t);
		if (v != null)
			return v.intValue();
		return number(t);
	}

	static int number(String t) {
		try {
			if (t.length() == 3 && t.charAt(0) == '\'' && t.charAt(2) == '\'')
				return t.charAt(1);
			// Hex is parsed as a long and then narrowed, so 0xFFFFFFFF yields -1. "-0x10" becomes
			// "-10" in base 16, which is -16.
			if (t.startsWith("0x") || t.startsWith("-0x"))
				return (int) Long.parseLong(t.replaceFirst("0x", ""), 16);
			return Integer.parseInt(t);
		} catch (NumberFormatException e) {
			fail("not a number or known name: " + t);
			// fail never returns; this return only satisfies the compiler.
			return 0;
		}
	}

	/** Splits a line into words; a "quoted" word keeps its leading quote and drops the closing one. */
	static String[] tokens(String s) {
		Vector v = new Vector();
		int i = 0;
		while (i < s.length()) {
			char ch = s.charAt(i);
			if (ch == ';')
				break;
			if (Character.isWhitespace(ch)) {
				i++;
			} else if (ch == '"') {
				StringBuffer b = new StringBuffer("\"");
				for (i++; i < s.length() && s.charAt(i) != '"'; i++) {
					ch = s.charAt(i);
					if (ch == '\\' && i + 1 < s.length()) {
						ch = s.charAt(++i);
						if (ch == 'n')
							ch = '\n';
						else if (ch == 'u' && i + 4 < s.length()) {
							ch = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
							i += 4;
						}
					}
					b.append(ch);
				}
				// The scan reached the end of the line without finding a closing quote.
				if (i >= s.length())
					fail("unterminated string");
				i++;
				v.addElement(b.toString());
			} else {
				int start = i;
				while (i < s.length() && !Character.isWhitespace(s.charAt(i)) && s.charAt(i) != ';')
					i++;
				v.addElement(s.substring(start, i));
			}
		}
		String[] r = new String[v.size()];
		v.copyInto(r);
		return r;
	}

	static void declare(Hashtable table, String name, int index) {
		if (table.put(name, Integer.valueOf(index)) != null)
			fail("duplicate name " + name);
	}

	static void write(ByteArrayOutputStream out, int bytes, int v) {
		// Writes big-endian and keeps the low 8 bits of each shift; for example, v=0x1234 with
		// bytes=2 gives 12 34.
		for (int i = bytes - 1; i >= 0; i--)
			out.write(v >> (8 * i));
	}

	static int checked(int v, int min, int max) {
		if (v < min || v > max)
			fail(v + " out of range " + min + ".." + max);
		return v;
	}

	static String arg(String[] t, int i) {
		if (t.length <= i)
			fail("missing operand");
		return t[i];
	}

	static void needFunc() {
		if (cur == null)
			fail("outside a function");
	}

	static void fail(String msg) {
		// Exits with status 1 at the first error, so no output file is written for a source that
		// fails.
		System.err.println(file + ": " + (line > 0 ? "line " + line + ": " : "") + msg);
		System.exit(1);
	}
}
