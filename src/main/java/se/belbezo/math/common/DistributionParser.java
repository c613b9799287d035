/*
 * Turns text such as "name(1,2)" or "group(a=1,b=2)" into configured IDistribution objects, and
 * turns distributions back into text. The constructor instantiates every class in
 * distributionClasses once and reads its metadata to fill three lookups: distribution key to
 * class, group key to its metadata list, and group plus parameter-name combination to class. parse
 * trims the text and reads the name with parseName. In classic mode (the default) the name selects
 * a class and the arguments are positional. Otherwise the name is a group and the set of argument
 * names selects the class. createString and createStringNewStyle write the matching formats,
 * including trailing truncation bounds and shift.
 */
package se.belbezo.math.common;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import se.belbezo.math.stat.samp.AbstractDistribution;
import se.belbezo.math.stat.samp.IDistribution;
import se.belbezo.math.stat.samp.dist.Ade;
import se.belbezo.math.stat.samp.dist.Ald;
import se.belbezo.math.stat.samp.dist.Alpha;
import se.belbezo.math.stat.samp.dist.Anglit;
import se.belbezo.math.stat.samp.dist.Arcsin;
import se.belbezo.math.stat.samp.dist.Bern;
import se.belbezo.math.stat.samp.dist.Beta;
import se.belbezo.math.stat.samp.dist.BetaBino;
import se.belbezo.math.stat.samp.dist.BetaGeneral;
import se.belbezo.math.stat.samp.dist.BetaGeo;
import se.belbezo.math.stat.samp.dist.BetaNegBino;
import se.belbezo.math.stat.samp.dist.Bino;
import se.belbezo.math.stat.samp.dist.Bisa;
import se.belbezo.math.stat.samp.dist.Brad;
import se.belbezo.math.stat.samp.dist.Burr;
import se.belbezo.math.stat.samp.dist.Cauchy;
import se.belbezo.math.stat.samp.dist.Chi;
import se.belbezo.math.stat.samp.dist.Chi2;
import se.belbezo.math.stat.samp.dist.Cosine;
import se.belbezo.math.stat.samp.dist.Dagum;
import se.belbezo.math.stat.samp.dist.Delaporte;
import se.belbezo.math.stat.samp.dist.Erf;
import se.belbezo.math.stat.samp.dist.Erl;
import se.belbezo.math.stat.samp.dist.Ev;
import se.belbezo.math.stat.samp.dist.EvMin;
import se.belbezo.math.stat.samp.dist.Exp;
import se.belbezo.math.stat.samp.dist.F;
import se.belbezo.math.stat.samp.dist.Fali;
import se.belbezo.math.stat.samp.dist.Fisk;
import se.belbezo.math.stat.samp.dist.Gam;
import se.belbezo.math.stat.samp.dist.General;
import se.belbezo.math.stat.samp.dist.Geo;
import se.belbezo.math.stat.samp.dist.Gev;
import se.belbezo.math.stat.samp.dist.Gom;
import se.belbezo.math.stat.samp.dist.Gp;
import se.belbezo.math.stat.samp.dist.Histogrm;
import se.belbezo.math.stat.samp.dist.Hyge;
import se.belbezo.math.stat.samp.dist.Hyse;
import se.belbezo.math.stat.samp.dist.InvGam;
import se.belbezo.math.stat.samp.dist.InvHyge;
import se.belbezo.math.stat.samp.dist.Invg;
import se.belbezo.math.stat.samp.dist.Jsb;
import se.belbezo.math.stat.samp.dist.Jsu;
import se.belbezo.math.stat.samp.dist.Kuma;
import se.belbezo.math.stat.samp.dist.Laplace;
import se.belbezo.math.stat.samp.dist.Levy;
import se.belbezo.math.stat.samp.dist.Logarithmic;
import se.belbezo.math.stat.samp.dist.Logb;
import se.belbezo.math.stat.samp.dist.Logistic;
import se.belbezo.math.stat.samp.dist.Logn;
import se.belbezo.math.stat.samp.dist.Logn2;
import se.belbezo.math.stat.samp.dist.Logn3;
import se.belbezo.math.stat.samp.dist.Logn4;
import se.belbezo.math.stat.samp.dist.Logn5;
import se.belbezo.math.stat.samp.dist.Logt;
import se.belbezo.math.stat.samp.dist.Logu;
import se.belbezo.math.stat.samp.dist.Maxwell;
import se.belbezo.math.stat.samp.dist.Nakagami;
import se.belbezo.math.stat.samp.dist.Nbin;
import se.belbezo.math.stat.samp.dist.Ncx2;
import se.belbezo.math.stat.samp.dist.Norm;
import se.belbezo.math.stat.samp.dist.Norm2;
import se.belbezo.math.stat.samp.dist.Norm3;
import se.belbezo.math.stat.samp.dist.NormTrunc;
import se.belbezo.math.stat.samp.dist.PG;
import se.belbezo.math.stat.samp.dist.Pareto;
import se.belbezo.math.stat.samp.dist.Pareto2;
import se.belbezo.math.stat.samp.dist.Pearson5;
import se.belbezo.math.stat.samp.dist.Pearson6;
import se.belbezo.math.stat.samp.dist.Pert;
import se.belbezo.math.stat.samp.dist.Point;
import se.belbezo.math.stat.samp.dist.Poiss;
import se.belbezo.math.stat.samp.dist.Polya;
import se.belbezo.math.stat.samp.dist.Pow;
import se.belbezo.math.stat.samp.dist.PowFunc;
import se.belbezo.math.stat.samp.dist.Quad;
import se.belbezo.math.stat.samp.dist.Rayl;
import se.belbezo.math.stat.samp.dist.Recipr;
import se.belbezo.math.stat.samp.dist.Rice;
import se.belbezo.math.stat.samp.dist.Semicirc;
import se.belbezo.math.stat.samp.dist.T;
import se.belbezo.math.stat.samp.dist.Tls;
import se.belbezo.math.stat.samp.dist.Tra;
import se.belbezo.math.stat.samp.dist.Triang;
import se.belbezo.math.stat.samp.dist.Trigen;
import se.belbezo.math.stat.samp.dist.Tsp;
import se.belbezo.math.stat.samp.dist.Unid;
import se.belbezo.math.stat.samp.dist.Unif;
import se.belbezo.math.stat.samp.dist.Uquad;
import se.belbezo.math.stat.samp.dist.Wbl;
import se.belbezo.math.stat.samp.dist.Wbl3P;

/**
 * Parses distribution function text into distributions with their parameter
 * values.
 */
public class DistributionParser {

	/**
	 * Lookup key made of the group name followed by the sorted parameter names, each followed by a
	 * comma. Truncation min, max and shift names are left out, so these optional arguments never
	 * change which class is found; for example group "g" with names "b","a","trmin" gives "ga,b,".
	 */
	public static class GroupParameterKey {
		String string;

		/**
		 * Used when registering classes. Arrays.sort reorders the caller's array in place before
		 * the names are appended.
		 */
		public GroupParameterKey(String group, String... args) {
			StringBuilder builder = new StringBuilder(group);
			Arrays.sort(args);
			for (String arg : args) {
				if (!arg.equals(AbstractDistribution.TR_MIN_METADATA.getKey())
						&& !arg.equals(AbstractDistribution.TR_MAX_METADATA.getKey())
						&& !arg.equals(AbstractDistribution.SHIFT_METADATA.getKey()))
					builder.append(arg).append(',');
			}
			string = builder.toString();
		}

		/**
		 * Used when parsing; only element 0 (the name) of each pair is read. Equal names that
		 * appear in two pairs are both appended, so the key will not match a registered
		 * combination.
		 */
		public GroupParameterKey(String group, Set<String[]> args) {
			StringBuilder builder = new StringBuilder(group);
			List<String> list = new ArrayList<String>();
			for (String[] arg : args) {
				String key = arg[0];
				if (!key.equals(AbstractDistribution.TR_MIN_METADATA.getKey())
						&& !key.equals(AbstractDistribution.TR_MAX_METADATA.getKey())
						&& !key.equals(AbstractDistribution.SHIFT_METADATA.getKey()))
					list.add(key);
			}
			Collections.sort(list);
			for (String s : list) {
				builder.append(s).append(',');
			}
			string = builder.toString();
		}

		/**
		 * Hash and equality depend only on the built string, so keys built by the two constructors
		 * match when the group and the filtered, sorted names agree.
		 */
		@Override
		public int hashCode() {
			return string.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			return string.equals(((GroupParameterKey) obj).string);
		}

	}

	/**
	 * Shared parser created on the first getInstance call; constructing a parser directly gives a
	 * separate set of tables.
	 */
	private static DistributionParser instance;

	public static DistributionParser getInstance() {
		if (instance == null) {
			instance = new DistributionParser();
		}
		return instance;
	}
	/**
	 * Chooses the positional format (true, set by the constructor) or the named format in parse.
	 */
	boolean classic;

	public boolean isClassic() {
		return classic;
	}

	public void setClassic(boolean classic) {
		this.classic = classic;
	}
	/**
	 * Each class is instantiated through its no-argument constructor at registration; any class
	 * that throws there or while reading metadata is reported and skipped.
	 */
	Class<?>[] distributionClasses = new Class<?>[] { Ade.class, Ald.class,
			Alpha.class, Anglit.class, Arcsin.class, Bern.class, Beta.class,
			BetaBino.class, BetaGeneral.class, BetaGeo.class, BetaNegBino.class,
			Bino.class, Bisa.class, Brad.class, Burr.class, Cauchy.class,
			Chi.class, Chi2.class, Cosine.class, Dagum.class, Delaporte.class,
			Erf.class, Erl.class, Ev.class, EvMin.class, Exp.class, F.class,
			Fali.class, Fisk.class, Gam.class, General.class, Geo.class,
			Gev.class, Gom.class, Gp.class, Histogrm.class, Hyge.class,
			Hyse.class, Invg.class, InvGam.class, InvHyge.class, Jsb.class,
			Jsu.class, Kuma.class, Laplace.class, Levy.class,
			Logarithmic.class, Logb.class, Logistic.class, Logn.class,
			Logn2.class, Logn3.class, Logn4.class, Logn5.class, Logt.class,
			Logu.class, Maxwell.class, Nakagami.class, Nbin.class, Ncx2.class,
			Norm.class, Norm2.class, Norm3.class, NormTrunc.class, Pareto.class,
			Pareto2.class, Pearson5.class, Pearson6.class, Pert.class,
			PG.class, Point.class, Poiss.class, Polya.class, Pow.class,
			PowFunc.class, Quad.class, Rayl.class, Recipr.class, Rice.class,
			Semicirc.class, T.class, Tls.class, Tra.class, Triang.class,
			Trigen.class, Tsp.class, Unid.class, Unif.class, Uquad.class,
			Wbl.class, Wbl3P.class };

	/**
	 * Holds primary keys and alternative keys; if two classes share a key, the class later in
	 * distributionClasses wins.
	 */
	Map<String, Class<?>> keyToClass = new HashMap<String, Class<?>>();

	/**
	 * A TreeSet, so iteration follows the metadata's natural ordering, and two metadata that
	 * compare as equal keep only the first one added.
	 */
	Set<FunctionDistributionMetadata> metadata = new TreeSet<FunctionDistributionMetadata>();
	/**
	 * Lists keep the order of distributionClasses; getVersion returns a position in these lists.
	 */
	private final Map<String, List<FunctionDistributionMetadata>> groupKeyToMetadata;

	/**
	 * Filled with every mix of primary and alternative parameter names for each class, so named
	 * input may use any of them.
	 */
	private final Map<GroupParameterKey, Class<?>> metadataToGroupAndParameters;

	/**
	 * Maps names written by users to the names the metadata uses; applied in parseParameterNames
	 * before lookup.
	 */
	private final HashMap<String, String> parameterAliases;

	public DistributionParser() {
		metadataToGroupAndParameters = new HashMap<DistributionParser.GroupParameterKey, Class<?>>();
		groupKeyToMetadata = new HashMap<String, List<FunctionDistributionMetadata>>();
		parameterAliases = new HashMap<String, String>();
		this.parameterAliases.put("inOrder", "inorder");
		this.parameterAliases.put("sigma.squared", "sigma2");
		this.parameterAliases.put("tr_min", "trmin");
		this.parameterAliases.put("tr_max", "trmax");
		// The lookup maps must exist before this call fills them.
		mapDistributionClassesAndMetadata();
		classic = true;
	}

	/**
	 * For each class, registers its keys, adds its metadata to its group, and registers every
	 * parameter-name combination. A failure partway through one class leaves any entries already
	 * added for it in place.
	 */
	private void mapDistributionClassesAndMetadata() {
		for (Class<?> distributionClass : distributionClasses) {
			try {
				IDistribution d = (IDistribution) distributionClass.newInstance();
				FunctionDistributionMetadata meta = d.getMetadata();
				keyToClass.put(meta.getKey(), distributionClass);
				if (meta.getAltKeys() != null) {
					for (int i = 0; i < meta.getAltKeys().length; i++) {
						keyToClass.put(meta.getAltKeys()[i], distributionClass);
					}
				}
				metadata.add(meta);

				String group = meta.getGroupKey();
				List<FunctionDistributionMetadata> metadataForGroup = groupKeyToMetadata.get(group);
				if (metadataForGroup == null) {
					metadataForGroup = new ArrayList<FunctionDistributionMetadata>();
					groupKeyToMetadata.put(group, metadataForGroup);
				}
				metadataForGroup.add(meta);
				// Builds one list per parameter: the primary key first, then its alternative keys.
				int n = meta.getNumberOfParameters();
				List<List<String>> paramKeys = new ArrayList<List<String>>();

				for (int i = 0; i < n; i++) {
					FunctionParameterMetadata<?> pMeta = meta.getParameterMetadata(i);
					List<String> inclAlts = new ArrayList<String>();
					inclAlts.add(pMeta.getKey());
					inclAlts.addAll(pMeta.getAlternativeKeys());
					paramKeys.add(inclAlts);
				}
				// Every combination is stored under the same group; if two classes in a group give
				// equal keys, the later one replaces the earlier.
				List<String[]> perms = createPermutations(paramKeys);
				for (String[] params : perms) {
					metadataToGroupAndParameters.put(
							new GroupParameterKey(group, params),
							distributionClass);
				}
			} catch (Exception ignored) {
				ignored.printStackTrace();
			}
		}
	}

	/**
	 * Counts through all combinations in mixed radix, with list i as digit i. For sizes [2,1,3]
	 * there are 6; index 5 gives digit0 = 5%2 = 1, digit1 = (5/2)%1 = 0, digit2 = (5/2)%3 = 2.
	 * With no parameters one empty array results, so the key is the group name alone.
	 */
	private List<String[]> createPermutations(List<List<String>> paramKeys) {
		List<String[]> perms = new ArrayList<String[]>();
		int n = paramKeys.size();
		int noPerms = 1;
		for (int i = 0; i < n; i++) {
			noPerms *= paramKeys.get(i).size();
		}

		for (int index = 0; index < noPerms; index++) {
			int divider = 1;
			String[] perm = new String[paramKeys.size()];
			for (int i = 0; i < perm.length; i++) {
				int modulator = paramKeys.get(i).size();
				int s = (index / divider) % modulator;
				divider *= modulator;
				perm[i] = paramKeys.get(i).get(s);
			}
			perms.add(perm);
		}

		return perms;
	}

	/**
	 * Get all available metadata.
	 */
	public Set<FunctionDistributionMetadata> getAvailableMetadata() {
		// Callers get a read-only view of the live set.
		return Collections.unmodifiableSet(metadata);
	}

	/**
	 * Get the metadata belonging to the key.
	 * 
	 * @param key
	 */
	public FunctionDistributionMetadata getMetadata(String key) {
		// Matches the primary key only; alternative keys are not searched, and null is returned
		// when nothing matches.
		for (FunctionDistributionMetadata m : metadata) {
			if (m.getKey().equals(key)) {
				return m;
			}
		}
		return null;
	}

	/**
	 * Create a distribution from a metadata
	 */
	public IDistribution createDistribution(FunctionMetadata metadata) {
		// An unknown key makes get return null, and the resulting exception is caught, so the
		// caller receives null as it does for any instantiation failure.
		try {
			return (IDistribution) keyToClass.get(metadata.getKey()).newInstance();

		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Parse function string.
	 * <p>
	 * 
	 * @param text
	 *            The text to parse
	 */
	public IDistribution parse(String text) throws ParseException {
		// Null input is rejected with a NullPointerException; blank input becomes a ParseException
		// at offset 0.
		if (text == null) {
			throw new NullPointerException("The function text is null");
		}
		text = text.trim();
		if (text.length() == 0) {
			throw new ParseException("The function text is empty", 0);
		}

		// In the named format this name is read as a group key rather than a distribution key.
		String name = parseName(text);
		if (classic) {
			return parseDistributionClassic(text, name);
		} else {

			return parseDistributionNewStyle(text, name);
		}

	}

	/**
	 * Checks that the group exists, reads the name/value pairs, picks the class from the set of
	 * names, then parses the values against that class's metadata. The three trailing slots are
	 * applied only when non-null, so a bound given as a bare name or "auto" keeps the
	 * distribution's own value.
	 */
	private IDistribution parseDistributionNewStyle(String text, String group)
			throws ParseException {
		if (!groupKeyToMetadata.containsKey(group)) {
			throw new ParseException("No distribution with the name " + group,
					0);
		}

		Set<String[]> argNames = parseParameterNames(text);
		IDistribution distribution = createDistribution(group, argNames);
		Object[] parameters = parseParametersNewStyle(argNames,
				distribution.getMetadata());
		// The first npars slots are the distribution parameters; the last three are trMin, trMax
		// and shift.
		distribution.setPars(Arrays.copyOf(parameters, parameters.length - 3));
		Double trMin = (Double) parameters[parameters.length - 3];
		Double trMax = (Double) parameters[parameters.length - 2];
		Double shift = (Double) parameters[parameters.length - 1];
		if (trMin != null)
			distribution.setTrMin(trMin);
		if (trMax != null)
			distribution.setTrMax(trMax);
		if (shift != null)
			distribution.setShift(shift);
		return distribution;
	}

	/**
	 * Fails when no class in the group takes exactly these parameter names. The names in the
	 * message come in HashSet iteration order.
	 */
	public IDistribution createDistribution(String group, Set<String[]> argNames) throws ParseException {
		Class<?> distributionClass = findMetadata(group, argNames);
		if (distributionClass == null) {
			StringBuilder message = new StringBuilder("There is no " + group
					+ " distribution with the arguments ");
			Iterator<String[]> i = argNames.iterator();
			while (i.hasNext()) {
				message.append(i.next()[0]);
				if (i.hasNext()) {
					message.append(",");
				}

			}
			throw new ParseException(message.toString(), 0);
		}

		try {
			IDistribution distribution = (IDistribution) distributionClass.newInstance();
			return distribution;
		} catch (Exception e) {
			throw new ParseException("Failed to find " + group, 0);
		}
	}

	/**
	 * Slots start as negative infinity, positive infinity and the default shift; slots for
	 * parameters that are never named stay null. Each name is matched first against the three
	 * truncation keys, then against each parameter's primary and alternative keys. If nothing
	 * matches, index ends at npars and metadata stays null, which triggers the error below.
	 */
	private Object[] parseParametersNewStyle(Set<String[]> argNames,
			FunctionDistributionMetadata distributionMetadata)
			throws ParseException {
		int npars = distributionMetadata.getNumberOfParameters();
		Object[] parameters = new Object[npars + 3];
		parameters[npars] = Double.NEGATIVE_INFINITY;
		parameters[npars + 1] = Double.POSITIVE_INFINITY;
		parameters[npars + 2] = AbstractDistribution.SHIFT_METADATA.getDefaultValue();
		
		
		for (String[] keyValue : argNames) {
			String name = keyValue[0];
			int index = -1;
			FunctionParameterMetadata<?> metadata = null;
			if (name.equals(AbstractDistribution.TR_MIN_METADATA.getKey())) {
				metadata = AbstractDistribution.TR_MIN_METADATA;
				index = npars;
			} else if (name.equals(AbstractDistribution.TR_MAX_METADATA.getKey())) {

				metadata = AbstractDistribution.TR_MAX_METADATA;
				index = npars + 1;
			} else if (name.equals(AbstractDistribution.SHIFT_METADATA.getKey())) {
				metadata = AbstractDistribution.SHIFT_METADATA;
				index = npars + 2;
			} else {
				for (index = 0; index < npars; index++) {
					FunctionParameterMetadata<?> test = distributionMetadata
							.getParameterMetadata(index);
					if (test.getKey().equals(name)
							|| test.getAlternativeKeys().contains(name)) {
						metadata = test;
						break;
					}
				}
			}
			if (metadata == null) {
				throw new ParseException(distributionMetadata.getGroupKey()
						+ " does not have a parameter named " + name, 0);
			}

			try {
				// A bare name, or "auto" for a parameter that allows it, stores null.
				// Boolean.parseBoolean does not throw, and any text other than "true" in any
				// letter case gives false.
				if (keyValue[1] == null)
					parameters[index] = null;
				else {
					if (metadata.isAutoAllowed()
							&& keyValue[1].equals("auto"))
						parameters[index] = null;
					else if (metadata.getParameterType() == Double.class)
						parameters[index] = Double.parseDouble(keyValue[1]);
					else if (metadata.getParameterType() == Integer.class)
						parameters[index] = Integer.parseInt(keyValue[1]);
					else if (metadata.getParameterType() == Boolean.class)
						parameters[index] = Boolean.parseBoolean(keyValue[1]);
					else if (metadata.getParameterType() == double[].class)
						parameters[index] = parseDoubleArray(keyValue[1]);
				}
			} catch (NumberFormatException nfe) {
				// Only number parsing errors reach here, including those raised while parsing an
				// array.
				throw new ParseException("Could not parse parameter " + name
						+ ":" + keyValue[1], 0);
			}

		}

		return parameters;
	}

	/**
	 * Returns the registered class, not metadata; null when the group and names match no
	 * registered combination.
	 */
	public Class<?> findMetadata(String group, Set<String[]> argNames) {
		GroupParameterKey key = new GroupParameterKey(group, argNames);

		return metadataToGroupAndParameters.get(key);
	}

	/**
	 * Takes the text between the first '(' and the last ')' and splits it on commas, so list
	 * values must use spaces or semicolons. Empty pieces are skipped, and "a=1" gives ["a","1"]
	 * while a bare "a" gives ["a",null]. The set holds arrays, which compare by identity, so a
	 * repeated name is kept twice.
	 */
	private Set<String[]> parseParameterNames(String text)
			throws ParseException {
		int opens = text.indexOf('(') + 1;
		int closes = text.lastIndexOf(')');
		if (opens == 0 || closes == -1)
			throw new ParseException(
					"Could not parse distribution, opening or closing parenthesis missing",
					0);
		String argsString = text.substring(opens, closes);
		String[] args = argsString.split(",");
		Set<String[]> argNames = new HashSet<String[]>();
		for (String arg : args) {
			if (arg.trim().length() > 0) {
				int nameClose = arg.indexOf('=');
				String name;
				String equals;
				if (nameClose == -1) {
					name = arg;
					equals = null;
				} else {
					name = arg.substring(0, nameClose);
					equals = arg.substring(nameClose + 1);
				}
				// The alias lookup uses the trimmed name, so "sigma.squared" with spaces around it
				// still becomes "sigma2".
				String aliasFor = parameterAliases.get(name.trim());
				if (aliasFor != null)
					name = aliasFor;
				argNames.add(new String[] { name.trim(),
						equals != null ? equals.trim() : null });
			}
		}
		return argNames;
	}

	/**
	 * The name must be a primary or alternative key. All three trailing slots always hold a value
	 * here, so they are always set on the distribution.
	 */
	private IDistribution parseDistributionClassic(String text, String name)
			throws ParseException {
		if (!keyToClass.containsKey(name)) {
			throw new ParseException("No distribution with the name " + name, 0);
		}
		IDistribution distribution = null;
		try {
			distribution = (IDistribution) keyToClass.get(name).newInstance();
		} catch (Exception e) {
			throw new ParseException("Could not create distribution for " + name,
					0);
		}

		Object[] parameters = parseParametersClassic(text, name,
				distribution.getMetadata());
		distribution.setPars(Arrays.copyOf(parameters, parameters.length - 3));
		distribution.setTrMin((Double) parameters[parameters.length - 3]);
		distribution.setTrMax((Double) parameters[parameters.length - 2]);
		distribution.setShift((Double) parameters[parameters.length - 1]);
		return distribution;
	}

	/**
	 * Scans the characters after the first '(' and reports true at the first letter other than 'e'
	 * or 'E', which are passed over because they can appear in number exponents.
	 */
	private boolean checkContainsNamedArguments(String text) {
		for (int i = text.indexOf('(') + 1; i < text.length(); i++) {
			text.indexOf(i, ',');
			char c = text.charAt(i);
			if (c != 'e' && c != 'E' && Character.isLetter(text.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Arguments are positional: the first npars go to the distribution, then up to three optional
	 * values for trMin, trMax and shift. For a two-parameter distribution, "x(0,1,-5)" yields
	 * [0.0, 1.0, -5.0, +Infinity, default shift].
	 */
	private Object[] parseParametersClassic(String text, String name,
			FunctionMetadata distributionMetadata) throws ParseException {
		int npars = distributionMetadata.getNumberOfParameters();
		Object[] parameters = new Object[npars + 3];
		parameters[npars] = Double.NEGATIVE_INFINITY;
		parameters[npars + 1] = Double.POSITIVE_INFINITY;
		parameters[npars + 2] = AbstractDistribution.SHIFT_METADATA.getDefaultValue();

		// Relies on parseName returning exactly the text before '(' of the already trimmed input.
		int opens = name.length() + 1;
		int closes = text.lastIndexOf(')');
		if (closes == -1)
			throw new ParseException("Could not find closing parenthesis", 0);
		text = text.substring(opens, closes);
		if (parameters.length > 0) {
			// StringTokenizer drops empty tokens, so "x(1,,2)" reads as two arguments.
			StringTokenizer tokenizer = new StringTokenizer(text, ",");

			int currentParam = 0;
			while (currentParam < parameters.length && tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken().trim();
				FunctionParameterMetadata<?> metadata = null;
				if (currentParam == parameters.length - 3)
					metadata = AbstractDistribution.TR_MIN_METADATA;
				else if (currentParam == parameters.length - 2)
					metadata = AbstractDistribution.TR_MAX_METADATA;
				else if (currentParam == parameters.length - 1)
					metadata = AbstractDistribution.SHIFT_METADATA;
				else
					metadata = distributionMetadata.getParameterMetadata(currentParam);
				try {
					if (metadata.getParameterType() == Double.class)
						parameters[currentParam++] = Double.parseDouble(token);
					else if (metadata.getParameterType() == Integer.class)
						parameters[currentParam++] = Integer.parseInt(token);
					else if (metadata.getParameterType() == Boolean.class)
						parameters[currentParam++] = Boolean.parseBoolean(token);
					else if (metadata.getParameterType() == double[].class)
						parameters[currentParam++] = parseDoubleArray(token);
				} catch (NumberFormatException nfe) {
					throw new ParseException("Could not parse parameter "
							+ currentParam + ":" + token, 0);
				}
			}

			// Fails on leftover tokens or when fewer than npars values were read. For a
			// two-parameter distribution, one argument or six arguments both fail; two to five
			// arguments pass.
			if (tokenizer.hasMoreTokens() || currentParam < parameters.length - 3)
				throw new ParseException("Wrong number of parameters. The "
						+ distributionMetadata.getKey() + " distribution takes "
						+ (parameters.length - 3) + " parameters.", 0);
			
		}
		return parameters;
	}

	/**
	 * Values are separated by spaces or semicolons, so "1;2 3" gives [1.0, 2.0, 3.0] and blank
	 * text gives an empty array. A bad number throws NumberFormatException, which the callers turn
	 * into a ParseException.
	 */
	private Object parseDoubleArray(String token) {
		StringTokenizer tokenizer = new StringTokenizer(token.trim(), " ;");
		double[] values = new double[tokenizer.countTokens()];
		int i = 0;
		while (tokenizer.hasMoreTokens()) {
			values[i++] = Double.parseDouble(tokenizer.nextToken());
		}
		return values;
	}

	/**
	 * Every character before the first '(' must be a Unicode letter or digit. "(1)" fails as an
	 * empty name, and text without '(' fails with the offset set to its length.
	 */
	private String parseName(String text) throws ParseException {
		int cursor;
		for (cursor = 0; cursor < text.length(); cursor++) {
			char c = text.charAt(cursor);
			if (c == '(') {
				if (cursor == 0)
					throw new ParseException("The name is empty", 0);
				return text.substring(0, cursor);
			} else if (!Character.isLetterOrDigit(c)) {
				throw new ParseException(
						"The function name must only contain letters or digits: "
								+ text, cursor);
			}
		}
		throw new ParseException("No opening parenthesis found:" + text, cursor);
	}

	/**
	 * Writes the key and the positional parameters, then only as many trailing values as needed.
	 * trMin is written if any of the three is set, trMax if the upper bound or shift is set, and
	 * shift only if nonzero. With trMax 5 and no other changes the output ends "-Infinity,5.0)",
	 * which Double.parseDouble reads back. On an exception the text built so far is returned, and
	 * a null distribution gives "".
	 */
	public static String createString(IDistribution distribution) {

		StringBuilder buffer = new StringBuilder();

		try {
			if (distribution != null) {
				FunctionMetadata metadata = distribution.getMetadata();
				buffer.append(metadata.getKey()).append("(");
				Object[] pars = distribution.getPars();

				boolean addComma = false;
				for (int i = 0; i < pars.length; i++) {
					if (addComma) {
						buffer.append(",");
					}
					if (pars[i] instanceof double[]) {
						double[] par = (double[]) pars[i];
						buffer.append(createValuesArgumentString(par));
					} else {
						buffer.append(pars[i]);
					}
					addComma = true;
				}

				boolean lowerSet = !Double.isInfinite(distribution.getTrMin());
				boolean upperSet = !Double.isInfinite(distribution.getTrMax());
				boolean shiftSet = distribution.getShift() != 0;
				if (lowerSet || upperSet || shiftSet) {
					if (addComma) {
						buffer.append(",");
					}
					buffer.append(distribution.getTrMin());
					if (upperSet || shiftSet) {
						buffer.append(",").append(distribution.getTrMax());
						if (shiftSet) {
							buffer.append(",").append(distribution.getShift());
						}
					}
				}

				buffer.append(")");
			}
		} catch (Exception e) {
		}
		return buffer.toString();
	}

	/**
	 * Joins values with ';', the separator parseDoubleArray accepts; an empty array gives empty
	 * text.
	 */
	public static StringBuilder createValuesArgumentString(double[] par) {
		StringBuilder buffer = new StringBuilder();

		for (int x = 0; x < par.length; x++) {
			if (x > 0) {
				buffer.append(";");
			}

			buffer.append(par[x]);
		}
		return buffer;
	}

	/**
	 * Writes the group key, then name=value for each parameter using primary keys, so findMetadata
	 * will find the same class again. Null or auto values are written as a bare name, which
	 * parseParameterNames reads back as a null value. The truncation values follow the same rules
	 * as in createString, but with their keys.
	 */
	public static String createStringNewStyle(IDistribution distribution) {

		StringBuilder buffer = new StringBuilder();

		try {
			if (distribution != null) {
				FunctionDistributionMetadata metadata = distribution.getMetadata();
				buffer.append(metadata.getGroupKey()).append("(");
				Object[] pars = distribution.getPars();

				boolean addComma = false;
				for (int i = 0; i < pars.length; i++) {
					if (addComma) {
						buffer.append(",");
					}
					buffer.append(metadata.getParameterMetadata(i).getKey());
					if (pars[i] != null && !(metadata.getParameterMetadata(i).isAutoAllowed() && IMetadataConstants.isAuto(pars[i]))) {
						buffer.append("=");
						if (pars[i] instanceof double[]) {
							double[] par = (double[]) pars[i];
							buffer.append(createValuesArgumentString(par));
						} else {
							buffer.append(pars[i]);
						}
					}
					addComma = true;
				}


				boolean lowerSet = !Double.isInfinite(distribution.getTrMin());
				boolean upperSet = !Double.isInfinite(distribution.getTrMax());
				boolean shiftSet = distribution.getShift() != 0;
				if (lowerSet || upperSet || shiftSet) {
					if (addComma) {
						buffer.append(",");
					}
					buffer.append(AbstractDistribution.TR_MIN_METADATA.getKey()).append("=");
					buffer.append(distribution.getTrMin());
					if (upperSet || shiftSet) {
						buffer.append(",").append(AbstractDistribution.TR_MAX_METADATA.getKey()).append("=");
						buffer.append(distribution.getTrMax());
						if (shiftSet) {
							buffer.append(",").append(AbstractDistribution.SHIFT_METADATA.getKey()).append("=");
							buffer.append(distribution.getShift());
						}
					}
				}

				buffer.append(")");
			}
		} catch (Exception e) {
		}
		return buffer.toString();
	}


	/**
	 * Builds a fresh parser and prints every registered metadata entry.
	 */
	public static void main(String[] args) {
		DistributionParser parser = new DistributionParser();
		System.out.println(parser.getAvailableMetadata());

	}

	/**
	 * Position of the metadata within its group, following the order of distributionClasses, or -1
	 * if indexOf finds no equal entry. The group must be registered, or get returns null and the
	 * call fails.
	 */
	public int getVersion(FunctionDistributionMetadata metadata) {
		String groupKey = metadata.getGroupKey();

		return groupKeyToMetadata.get(groupKey).indexOf(metadata);
	}
}
