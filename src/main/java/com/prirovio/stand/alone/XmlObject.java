/*
 * A tree of named nodes, each with children keyed in data, a text value and optional attributes in
 * params. Lookups take a "|"-separated path and descend one segment per level, matching a child by
 * id or name and, among several matches, taking the first in case-insensitive id order.
 * toStringArray flattens a tree into DBNAME, DBATTRIB, DBTEXT and DBCLOSE lines, and toXmlObject
 * rebuilds a tree from them by following Parent links. Parent is set only by toXmlObject, not by
 * addData.
 */
package com.prirovio.stand.alone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class XmlObject
{
	/**
	 * Created on the first child; while null, the lookups and toStringArray treat the node as a
	 * leaf.
	 */
	HashMap<String, XmlObject> data;
	/**
	 * Created on the first attribute; a repeated key overwrites the earlier value.
	 */
	HashMap<String, String> params;

	String name;
	/**
	 * In trees rebuilt by toXmlObject this equals the node's key in its parent's data map; lookups
	 * sort siblings by it.
	 */
	String id;

	String text;

	public XmlObject Parent;

	//	TAGS  DBNAME | NAME
	//		  DBTEXT | TEXT
	//		  DBATTRIB | KEY | VALUE
	//		  DBCLOSE

	public void addData(String xText)
	{
		if (Application.Debug && Application.DebugLog && Application.DebugLogXmlObject)
			System.out.println("XmlObject addData text=" + xText);

		// Replaces any earlier text rather than appending.
		this.text = xText;
	}

	public void addAttrib(String key, String value)
	{
		if (Application.Debug && Application.DebugLog && Application.DebugLogXmlObject)
			System.out.println("XmlObject addAttrib key=" + key + " value=" + value);

		if (this.params == null)
			this.params = new HashMap<>();

		this.params.put(key, value);
	}

	public void addData(String key, XmlObject obj)
	{
		if (Application.Debug && Application.DebugLog && Application.DebugLogXmlObject)
			System.out.println("XmlObject addData key=" + key);

		if (this.data == null)
			this.data = new HashMap<>();

		// A second child under the same key replaces the first.
		this.data.put(key, obj);
	}

	/**
	 * Returns every direct child whose id or name equals key, in case-insensitive id order, or an
	 * empty vector when none match.
	 */
	public Vector<XmlObject> get(String key)
	{
		Vector<XmlObject> arr = new Vector<>();
		long time = System.currentTimeMillis();

		List<XmlObject> list = new ArrayList<XmlObject>(this.data.values());
		Collections.sort(list, new Comparator() {
			public int compare(Object o1, Object o2) {
				XmlObject s1 = (XmlObject) o1;
				XmlObject s2 = (XmlObject) o2;
				return s1.id.compareToIgnoreCase(s2.id);
			}
		});
		if (Application.Debug && Application.DebugTime)
			System.out.println("AZA get sort time " + (System.currentTimeMillis() - time));

		for(XmlObject o:list)
		{
			if (o.id.equals(key) || o.name.equals(key))
			{
				arr.add(o);
			}
		}
		return arr;
	}

	/**
	 * Checks names only, so a path segment that matches a child's id but no child's name stops the
	 * descent in the lookups below.
	 */
	private boolean contains(String name)
	{
		for(XmlObject o:this.data.values())
		{
			if (o.name.equals(name))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * At depth index, if some child's name equals segment index, recursion continues into the
	 * first matching child in id order; otherwise this node's text is returned. Example:
	 * "user|nick" from the root enters the first "user" child, then its first "nick" child, and
	 * returns that node's text. An unmatched segment returns the text of the deepest node reached,
	 * not null.
	 */
	public String getDataString(String path, int index)
	{
		String[] arr = path.split("\\|");
		if (this.data != null && index < arr.length && contains(arr[index]))
		{
			Vector<XmlObject> res = get(arr[index]);
			Iterator<XmlObject> iterator = res.iterator();
            if (iterator.hasNext())
            {
                XmlObject s = iterator.next();
                return s.getDataString(path, index + 1);
            }
		}
		return this.text;
	}

	public boolean hasDataString(String path)
	{
		// Reports whether the node where resolution stops has text, which may be an ancestor when
		// the full path does not match.
		return getDataString(path, 0) != null;
	}

	public boolean hasAttrib(String path)
	{
		return getAttrib(path, 0) != null;
	}

	public String getAttrib(String path)
	{
		return getAttrib(path, 0);
	}

	/**
	 * Descends like getDataString, but the attribute key looked up at the stopping node is the
	 * whole path string, not its last segment; for a one-segment path with no child of that name,
	 * this node's own params are read.
	 */
	public String getAttrib(String path, int index)
	{
		String[] arr = path.split("\\|");
		if (this.data != null && index < arr.length && contains(arr[index]))
		{
			Vector<XmlObject> res = get(arr[index]);
			Iterator<XmlObject> iterator = res.iterator();
			if (iterator.hasNext())
			{
				XmlObject s = iterator.next();
				return s.getAttrib(path, index + 1);
			}
		}

		if (this.params != null && this.params.containsKey(path))
			return this.params.get(path);
		else
			return null;
	}

	public String getDataString(String path)
	{
		return getDataString(path, 0);
	}

	/**
	 * Direct children matching name by name or id, given at least one matches by name; get has
	 * already ordered them by id.
	 */
	public Vector<XmlObject> getDataClass(String name)
	{
		Vector<XmlObject> vec = new Vector<>();

		if (this.data != null && contains(name))
		{
			vec = get(name);
			{
				Collections.sort(vec, new Comparator() {
					public int compare(Object o1, Object o2)
					{
						XmlObject s1 = (XmlObject) o1;
						XmlObject s2 = (XmlObject) o2;
						return s1.id.compareToIgnoreCase(s2.id);
					}
				});
			}
		}
		return vec;
	}

	/**
	 * Depth-first pre-order search of all descendants, not this node, named name; each level
	 * visits children in case-insensitive id order, so a match precedes its own matching
	 * descendants and those come before its next sibling.
	 */
	public Vector<XmlObject> getDataClassSearchTree(String name)
	{
		Vector<XmlObject> vec = new Vector<>();

		if (this.data != null)
		{
			long time = System.currentTimeMillis();
			List<XmlObject> list = new ArrayList<XmlObject>(this.data.values());
			Collections.sort(list, new Comparator() {
				public int compare(Object o1, Object o2) {
					XmlObject s1 = (XmlObject) o1;
					XmlObject s2 = (XmlObject) o2;
					return s1.id.compareToIgnoreCase(s2.id);
				}
			});
			if (Application.Debug && Application.DebugTime)
				System.out.println("AZA getDataClassSearchTree sort time " + (System.currentTimeMillis() - time));

			for (XmlObject o : list)
			{
				if (o.name.equals(name))
				{
					vec.add(o);
				}

				if (o.data != null)
					vec.addAll(o.getDataClassSearchTree(name));
			}
		}

		return vec;
	}

	public ArrayList<String> toStringArray()
	{
		// The root line carries its id and an underscore before its name; toXmlObject keeps that
		// whole string as the root's name.
		ArrayList<String> arr = toStringArray(this.id + "_");
		if (Application.Debug && Application.DebugLog && Application.DebugLogXmlObject)
		{
			System.out.println("**********************************************");
			System.out.println("******* XmlObject toStringArray START ********");
			System.out.println("**********************************************");

			for (String line : arr)
			{
				System.out.println(line);
			}

			System.out.println("**********************************************");
			System.out.println("******* XmlObject toStringArray END **********");
			System.out.println("***********************************************");
		}
		return arr;
	}

	/**
	 * Emits DBNAME, then attributes and each child's lines in sorted key order with a DBCLOSE
	 * after each child, or for a leaf one DBTEXT line without attributes. Example: root "r" with
	 * id "7" and child key "1" named "x" holding "hi" gives DBNAME|7_r, DBNAME|1_x, DBTEXT|hi,
	 * DBCLOSE.
	 */
	public ArrayList<String> toStringArray(String id)
	{
		ArrayList<String> arr = new ArrayList<>();
		arr.add("DBNAME|" + id + this.name);

		if (this.data != null)
		{
			if (this.params != null)
			{
				for (String key : this.params.keySet())
				{
					arr.add("DBATTRIB|" + key + "|" + this.params.get(key));
				}
			}

			long time = System.currentTimeMillis();
			Set<String> keyset = this.data.keySet();
			String[] strkeys = keyset.toArray(new String[keyset.size()]);
			// Keys sort in case-sensitive string order, unlike the case-insensitive id order of
			// the lookups; "10" comes before "9".
			Arrays.sort(strkeys);
			if (Application.Debug && Application.DebugTime)
				System.out.println("AZA get toStringArray time " + (System.currentTimeMillis() - time));

			for (String key : strkeys)
			{
				// One child per key, so the inner loop body runs exactly once.
				List<XmlObject> res = Collections.singletonList(this.data.get(key));
				for (XmlObject s : res)
				{
					arr.addAll(s.toStringArray(key + "_"));
					arr.add("DBCLOSE");
				}
			}
			return arr;
		}
		else
		{
			// A null text is written as the literal "null", which toXmlObject maps back to null.
			arr.add("DBTEXT|" + this.text);
			return arr;
		}
	}

	/**
	 * Keeps obj as the current node: the first DBNAME makes the root, each later DBNAME makes a
	 * child of the current node and descends into it, and DBCLOSE climbs to Parent. The final
	 * current node is the root only if every child line has its DBCLOSE; an empty list gives null.
	 */
	public static XmlObject toXmlObject(ArrayList<String> arr)
	{
		XmlObject obj = null;

		for (String s:arr)
		{
			// Limit -1 keeps trailing empty fields, so "DBTEXT|" yields an empty text instead of a
			// missing element.
			String[] split = s.split("\\|", -1);
			if (split[0].equals("DBNAME"))
			{
				if (obj == null)
				{
					obj = new XmlObject();
					obj.name = split[1];
				}
				else
				{
					XmlObject temp = new XmlObject();
					// The first two underscore-separated parts become id, also used as the map
					// key, and name; "3_item" gives id "3" and name "item".
					String[] splitN = split[1].split("_");
					temp.name = splitN[1];
					temp.id = splitN[0];
					obj.addData(splitN[0] + "", temp);
					temp.Parent = obj;
					obj = temp;
				}
			}
			else if (split[0].equals("DBTEXT"))
			{
				obj.text = split[1].equals("null") ? null : split[1];
			}
			else if (split[0].equals("DBATTRIB"))
			{
				obj.addAttrib(split[1], split[2]);
			}
			else if (split[0].equals("DBCLOSE"))
			{
				// A DBCLOSE at the root leaves obj unchanged, so it never becomes null.
				if (obj.Parent != null)
					obj = obj.Parent;
			}
		}
		return obj;
	}
}
