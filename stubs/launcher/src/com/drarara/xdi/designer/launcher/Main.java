// Stand-in for the xDI Designer's launcher: starts embedded Equinox with the Eclipse bundles of target/cp.txt,
// the plug-in bundle, the Designer stand-in bundle (and the tests fragment), builds the SAP stand-in module,
// then runs the host application on the job given: connect | reverse | wizard | bapi NAME | test.
package com.drarara.xdi.designer.launcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.wiring.FrameworkWiring;

public class Main {

	public static void main(String[] args) throws Exception {
		Path base = Paths.get(System.getProperty("xdi.base", ".")).toAbsolutePath();
		Path classes = base.resolve("target/classes");
		Path run = base.resolve("target/run");
		Path workspace = base.resolve(System.getProperty("xdi.workspace", "workspace"));
		deleteTree(run);
		Files.createDirectories(run.resolve("modules"));
		Files.createDirectories(workspace);
		Path model = workspace.resolve("sap-server.md");
		if (!Files.exists(model)) {
			Files.copy(base.resolve("stubs/designer/sap-server.md"), model);
		}
		System.setProperty("xdi.job", args.length > 0 ? args[0] : "connect");
		System.setProperty("xdi.bapi", args.length > 1 ? args[1] : "");
		System.setProperty("xdi.model", model.toString());
		System.setProperty("xdi.modules", run.resolve("modules").toString());

		Map<String, String> p = new HashMap<>();
		p.put("osgi.instance.area", workspace.toUri().toString());
		p.put("osgi.configuration.area", run.resolve("configuration").toUri().toString());
		p.put("osgi.user.area", run.resolve("user").toUri().toString());
		p.put("osgi.install.area", run.resolve("install").toUri().toString());
		p.put("osgi.clean", "true");
		p.put("eclipse.application", "com.drarara.xdi.designer.standin.application");
		String tests = System.getProperty("xdi.tests");
		if (tests != null) {
			p.put("org.osgi.framework.system.packages.extra",
					"org.junit.jupiter.api,org.junit.jupiter.api.extension,org.junit.jupiter.api.function,org.opentest4j");
		}
		EclipseStarter.setInitialProperties(p);
		BundleContext ctx = EclipseStarter.startup(new String[] { "-consoleLog" }, null);

		List<Bundle> installed = new ArrayList<>();
		List<Path> nonOsgi = new ArrayList<>();
		for (String entry : Files.readString(base.resolve("target/cp.txt")).trim().split(File.pathSeparator)) {
			Path jar = Paths.get(entry);
			Manifest m = manifest(jar);
			String bsn = m == null ? null : m.getMainAttributes().getValue("Bundle-SymbolicName");
			if (bsn == null) {
				nonOsgi.add(jar);
				continue;
			}
			bsn = bsn.split(";")[0].trim();
			if (bsn.equals("org.eclipse.osgi")) {
				continue;
			}
			if (bsn.equals("org.apache.commons.jxpath") || bsn.startsWith("org.eclipse.emf.validation")
					|| bsn.equals("org.eclipse.emf.transaction")) {
				// jxpath hard-imports optional packages; EMF Validation 1.1 asks for an ICU older than the one served;
				// EMF Transaction 1.1 asks the runtime for Platform.getJobManager(), now Job.getJobManager()
				Path w = run.resolve(bsn + ".jar");
				rewrap(w, jar, m);
				jar = w;
			}
			installed.add(ctx.installBundle("reference:" + jar.toUri()));
		}
		Path wrap = run.resolve("org.apache.batik.css-wrapper.jar");
		buildWrapper(wrap, "org.apache.batik.css", "1.17.0", nonOsgi);
		installed.add(ctx.installBundle("reference:" + wrap.toUri()));

		installed.add(install(ctx, run.resolve("plugin.jar"), manifest(base.resolve("META-INF/MANIFEST.MF")), classes, Map.of(),
				"com/drarara/xdi/component/sapS4hana/designer/", "com/drarara/xdi/component/sapS4hana/core/ISAPReverseAPI",
				"technology.properties"));
		installed.add(install(ctx, run.resolve("standin.jar"), manifest(base.resolve("stubs/designer/META-INF/MANIFEST.MF")), classes,
				Map.of("plugin.xml", base.resolve("stubs/designer/plugin.xml")), "com/stambia/", "com/indy/", "com/drarara/xdi/designer/"));
		jar(run.resolve("modules/sapS4hana.jar"), new Manifest(), classes, Map.of("sap-system.txt", base.resolve("stubs/sap/sap-system.txt")),
				"com/drarara/xdi/component/sapS4hana/core/impl/");
		if (tests != null) {
			Manifest m = new Manifest();
			Attributes a = m.getMainAttributes();
			a.putValue("Manifest-Version", "1.0");
			a.putValue("Bundle-ManifestVersion", "2");
			a.putValue("Bundle-SymbolicName", "com.drarara.xdi.component.sapS4hana.designer.tests");
			a.putValue("Bundle-Version", "1.0.0");
			a.putValue("Fragment-Host", "com.drarara.xdi.component.sapS4hana.designer");
			a.putValue("Import-Package", p.get("org.osgi.framework.system.packages.extra") + ",com.drarara.xdi.designer.host");
			installed.add(install(ctx, run.resolve("tests.jar"), m, Paths.get(tests), Map.of(), ""));
		}

		ctx.getBundle(0).adapt(FrameworkWiring.class).resolveBundles(installed);
		for (Bundle b : installed) {
			if (b.getState() == Bundle.INSTALLED && b.getHeaders().get("Fragment-Host") == null) {
				System.out.println("[launcher] unresolved " + b.getSymbolicName());
			}
		}
		for (String s : new String[] { "org.apache.felix.scr", "org.eclipse.equinox.common", "org.eclipse.equinox.event",
				"org.eclipse.core.runtime", "org.eclipse.equinox.registry", "org.eclipse.equinox.preferences",
				"org.eclipse.core.jobs", "org.eclipse.equinox.app", "org.apache.logging.log4j.api", "org.apache.logging.log4j.core" }) {
			for (Bundle b : installed) {
				if (s.equals(b.getSymbolicName())) {
					b.start();
				}
			}
		}
		EclipseStarter.run(null);
		EclipseStarter.shutdown();
		System.exit(0);
	}

	private static Bundle install(BundleContext ctx, Path out, Manifest m, Path classes, Map<String, Path> files, String... prefixes)
			throws IOException, BundleException {
		jar(out, m, classes, files, prefixes);
		return ctx.installBundle(out.toUri().toString());
	}

	/** A jar of the files under classes whose path starts with one of the prefixes, and of the given files. */
	private static void jar(Path out, Manifest m, Path classes, Map<String, Path> files, String... prefixes) throws IOException {
		m.getMainAttributes().putIfAbsent(Attributes.Name.MANIFEST_VERSION, "1.0");
		Map<String, Path> entries = new HashMap<>(files);
		if (prefixes.length > 0) {
			try (Stream<Path> s = Files.walk(classes)) {
				for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
					String name = classes.relativize(f).toString().replace(File.separatorChar, '/');
					if (Stream.of(prefixes).anyMatch(name::startsWith) && !name.equals("META-INF/MANIFEST.MF")) {
						entries.put(name, f);
					}
				}
			}
		}
		try (JarOutputStream jo = new JarOutputStream(Files.newOutputStream(out), m)) {
			for (Map.Entry<String, Path> f : entries.entrySet()) {
				jo.putNextEntry(new ZipEntry(f.getKey()));
				Files.copy(f.getValue(), jo);
				jo.closeEntry();
			}
		}
	}

	private static Manifest manifest(Path path) throws IOException {
		if (!path.toString().endsWith(".jar")) {
			try (InputStream in = Files.newInputStream(path)) {
				return new Manifest(in);
			}
		}
		try (JarFile jf = new JarFile(path.toFile())) {
			return jf.getManifest();
		}
	}

	/** The jar again, with optional imports and the bundle-version ranges of required bundles dropped. */
	private static void rewrap(Path out, Path jar, Manifest m) throws IOException {
		Attributes a = m.getMainAttributes();
		a.remove(new Attributes.Name("Import-Package"));
		String required = a.getValue("Require-Bundle");
		if (required != null) {
			a.putValue("Require-Bundle", required.replaceAll(";bundle-version=\"[^\"]*\"", ""));
		}
		a.putValue("DynamicImport-Package", "*");
		try (JarFile in = new JarFile(jar.toFile()); JarOutputStream jo = new JarOutputStream(Files.newOutputStream(out), m)) {
			for (ZipEntry e : in.stream().filter(e -> !e.getName().equals("META-INF/MANIFEST.MF")).collect(Collectors.toList())) {
				jo.putNextEntry(new ZipEntry(e.getName()));
				byte[] bytes = in.getInputStream(e).readAllBytes();
				if (e.getName().startsWith("org/eclipse/emf/transaction/util/Lock")) {
					bytes = replace(bytes, "\0\041org/eclipse/core/runtime/Platform", "\0\041org/eclipse/core/runtime/jobs/Job");
				}
				jo.write(bytes);
				jo.closeEntry();
			}
		}
	}

	/** The class file with a constant (length and text) replaced. */
	private static byte[] replace(byte[] bytes, String from, String to) {
		String s = new String(bytes, StandardCharsets.ISO_8859_1);
		return s.replace(from, to).getBytes(StandardCharsets.ISO_8859_1);
	}

	/** OSGi wrapper for the non-OSGi jars (batik-css and co): nested jars and the export of all their packages. */
	private static void buildWrapper(Path out, String bsn, String version, List<Path> jars) throws IOException {
		Set<String> pkgs = new TreeSet<>();
		for (Path j : jars) {
			try (JarFile jf = new JarFile(j.toFile())) {
				jf.stream().filter(e -> e.getName().endsWith(".class") && e.getName().contains("/"))
						.forEach(e -> pkgs.add(e.getName().substring(0, e.getName().lastIndexOf('/')).replace('/', '.')));
			}
		}
		pkgs.removeIf(s -> s.startsWith("java.") || s.startsWith("META-INF"));
		Manifest m = new Manifest();
		Attributes a = m.getMainAttributes();
		a.putValue("Bundle-ManifestVersion", "2");
		a.putValue("Bundle-SymbolicName", bsn);
		a.putValue("Bundle-Version", version);
		a.putValue("Bundle-ClassPath", ".," + jars.stream().map(j -> j.getFileName().toString()).collect(Collectors.joining(",")));
		a.putValue("Export-Package", pkgs.stream().map(s -> s + ";version=\"" + (s.startsWith("org.w3c.") ? "1.3.0" : version) + "\"")
				.collect(Collectors.joining(",")));
		a.putValue("DynamicImport-Package", "*");
		Map<String, Path> nested = new HashMap<>();
		jars.forEach(j -> nested.put(j.getFileName().toString(), j));
		jar(out, m, null, nested);
	}

	private static void deleteTree(Path p) throws IOException {
		if (Files.exists(p)) {
			try (Stream<Path> s = Files.walk(p)) {
				s.sorted(Comparator.reverseOrder()).forEach(x -> x.toFile().delete());
			}
		}
	}
}
