/*
 * Stores sketches in a SQLite database through a set of DAO objects, and keeps the matching files:
 * PNG previews in the app's files directory, zipped sketch archives, and PNG or SVG exports.
 * Callers get one shared instance from getInstance, which counts references in openCount. release
 * closes the database only when no caller holds the instance and no sketch is open. loadSketch
 * sets currentSketchId, which every shape, group and layer mutator and every ShapeListener
 * callback writes against, so a sketch must be loaded before those are called. Archive export
 * writes schema SQL, one CSV per table, bitmaps, a properties file and a preview into a private
 * directory and zips it; import unpacks such an archive into a separate database file, upgrades it
 * if older, attaches it and copies its sketch 1 into a new sketch id.
 */
package com.evritia.skedio.sketch;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.evritia.schedios.BaseRenderer;
import com.evritia.schedios.ScBitmap;
import com.evritia.schedios.geometry.Span;
import com.evritia.schedios.grid.SketchRenderer;
import com.evritia.skedio.R;
import com.evritia.skedio.dao.BitmapDao;
import com.evritia.skedio.dao.DatabaseHelper;
import com.evritia.skedio.dao.LayerDao;
import com.evritia.skedio.dao.ShapeDao;
import com.evritia.skedio.dao.ShapeGroupDao;
import com.evritia.skedio.dao.SketchDao;
import com.evritia.skedio.export.BaseExporter;
import com.evritia.skedio.export.Exporter;
import com.evritia.skedio.export.PngExporter;
import com.evritia.skedio.export.SvgExporter;
import com.evritia.skedio.symbols.SketchStyle;
import com.evritia.skedio.util.DbFileUtils;
import com.evritia.skedio.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class SketchStorage implements ShapeListener {

	/**
	 * Shared by every caller of getInstance; reset to null by release once openCount reaches zero
	 * with no sketch open, so the next getInstance builds a fresh instance and reopens the
	 * database.
	 */
	private static SketchStorage instance = null;
	/**
	 * Incremented on every getInstance call, including the first, and decremented by release; it
	 * never goes below zero.
	 */
	private static int openCount;

	public static class NotEnoughMemoryException extends Exception {
	}

	public static class UnableToLoadException extends Exception {
	}

	public static enum FileType {
		FT_SKEDIO, FT_PNG, FT_SVG
	}

	/**
	 * previewFile is set only for archive exports that asked for a preview; for PNG and SVG
	 * exports it stays null.
	 */
	public static class ExportResult {
		public File sketchFile;
		public File previewFile;
	}

	public static class ImportResult {
		// Id of the imported sketch, or a negative error code
		public int status;
		public SketchInfo sketch;

		public ImportResult(final int status, final SketchInfo sketch) {
			this.status = status;
			this.sketch = sketch;
		}
	}

	private DatabaseHelper dbHelper;
	private ShapeDao shapeDao;
	private ShapeGroupDao shapeGroupDao;
	private LayerDao layerDao;
	private SketchDao sketchDao;
	private BitmapDao imageDao;
	private SQLiteDatabase database;
	private Context context;
	private SharedPreferences preferences;

	/**
	 * Set by openSketch and cleared by closeCurrentSketch; while it is non-null, release keeps the
	 * database open and openSketch refuses to open another sketch.
	 */
	private SketchDocument currentSketch;
	/**
	 * Loaded once in the constructor, then kept in step with the database by createSketch,
	 * duplicateSketch, importSketch, renameSketch and deleteSketch.
	 */
	private ArrayList<SketchInfo> sketches;
	/**
	 * Set by loadSketch and not cleared by closeCurrentSketch; all DAO writes made for the open
	 * sketch use this id.
	 */
	private int currentSketchId;

	private Object tag;

	/**
	 * All DAOs share the single writable database opened here, so a transaction begun with
	 * beginTransaction covers writes made through any of them.
	 */
	private SketchStorage(final Context context) {
		this.context = context;
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		sketchDao = new SketchDao(database);
		imageDao = new BitmapDao(database);
		shapeDao = new ShapeDao(database);
		shapeGroupDao = new ShapeGroupDao(database);
		layerDao = new LayerDao(database);
		preferences = context.getSharedPreferences("Skedio", 0);
		sketches = sketchDao.loadSketchInfos();
	}

	/**
	 * Fits the bounds of root into a square bitmap of side size, keeping padding on each side.
	 * With size 200, padding 10 and bounds 360 by 180, scaleX is 180/360 = 0.5 and scaleY is
	 * 180/180 = 1, so scale is 0.5 and the wider side fills 180 pixels. When the bounds are empty,
	 * the scale stays 1.
	 */
	private Bitmap renderSketch(final SketchDocument sketch, final Group2 root, final int size, final int padding) {
		final int backgroundColor = sketch.getStyle().getPaperColor();
		final RectF clip = new RectF();
		float scale = 1.0f;

		sketch.computeBounds(clip, root);
		if (!clip.isEmpty()) {
			final float scaleX = (size - padding * 2.0f) / clip.width();
			final float scaleY = (size - padding * 2.0f) / clip.height();
			scale = Math.min(scaleX, scaleY);
		}

		final Bitmap smallBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		final Canvas previewCanvas = new Canvas(smallBitmap);
		// The three transforms are applied in reverse order to each point: the bounds centre is
		// moved to the origin, scaled, then moved to the bitmap centre. Changing their order would
		// shift the drawing off-centre.
		previewCanvas.translate(size / 2.0f, size / 2.0f);
		previewCanvas.scale(scale, scale);
		previewCanvas.translate(-clip.centerX(), -clip.centerY());
		// drawColor fills the whole bitmap regardless of the canvas transform, so the paper colour
		// covers the padding too.
		previewCanvas.drawColor(backgroundColor);

		final BaseRenderer scCanvas = new BaseRenderer(previewCanvas);
		final SketchRenderer renderer = new SketchRenderer(sketch, root);
		renderer.render(scCanvas);

		return smallBitmap;
	}

	/**
	 * Keeps the application context rather than the caller's, so the shared instance does not hold
	 * on to a short-lived context. Stale share files are purged only when a new instance is
	 * created.
	 */
	public static SketchStorage getInstance(final Context currentContext) {
		if (instance == null) {
			instance = new SketchStorage(currentContext.getApplicationContext());
			instance.cleanCache();
		}
		openCount++;
		return instance;
	}

	/**
	 * Returns null when the platform reports no cache directory, which can happen for the external
	 * cache when shared storage is not mounted.
	 */
	private File getShareDir(final boolean external) {
		final File cacheDir = (external) ? context.getExternalCacheDir() : context.getCacheDir();
		return (cacheDir == null) ? null : new File(cacheDir + "/share");
	}

	public static String getFileExtension(final FileType fileType) {
		String extension = "";

		switch (fileType) {
		case FT_SKEDIO:
			extension = ".skedio";
			break;
		case FT_PNG:
			extension = ".png";
			break;
		case FT_SVG:
			extension = ".svg";
			break;
		}
		return extension;
	}

	/**
	 * Moves every shape and group in group from into group to so that the lowest z index lands at
	 * zIndex. With a z range of 4 to 7 and zIndex 10, numZ is 3 and shiftBy is 6, so the items end
	 * up at 10 to 13. The items already in to are shifted by numZ first, which opens a gap for
	 * them. When shiftZ is set, layers are shifted as well. A range holding a single z value gives
	 * numZ 0, and then nothing else is shifted.
	 */
	private void shiftShapes(final int sketchId, final int from, final int to, final int zIndex, final boolean shiftZ) {
		final Span minMaxSpan = new Span(shapeDao.getZIndexRange(sketchId, from),
				shapeGroupDao.getZIndexRange(sketchId, from));
		final int numZ = minMaxSpan.max - minMaxSpan.min;

		if (numZ > 0) {
			shapeDao.shiftZIndexFrom(sketchId, to, zIndex, numZ);
			shapeGroupDao.shiftZIndexFrom(sketchId, to, zIndex, numZ);
			if (shiftZ) {
				layerDao.shiftLayers(sketchId, zIndex, numZ);
			}
		}

		final int shiftBy = zIndex - minMaxSpan.min;

		shapeDao.moveToGroup(sketchId, from, to, shiftBy);
		shapeGroupDao.moveToGroup(sketchId, from, to, shiftBy);
	}

	/**
	 * Previews are named after the sketch id in the app's private files directory; deleteSketch
	 * and duplicateSketch rely on this same naming. Write errors are printed and ignored.
	 */
	private void savePreview(final Bitmap previewBitmap, final int sketchId) {
		try (final FileOutputStream fos = context.openFileOutput(Integer.toString(sketchId) + ".png", Context.MODE_PRIVATE)) {
			previewBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes files last modified more than five minutes (300000 ms) before timeStamp; a file
	 * modified six minutes earlier is 360000 ms old and is removed.
	 */
	private void deleteOldFiles(final File directory, final long timeStamp) {
		final long maxLifeSpan = 5 * 60 * 1000;

		for (final File file : directory.listFiles()) {
			if (timeStamp - file.lastModified() > maxLifeSpan) {
				file.delete();
			}
		}
	}

	/**
	 * tablePrefix names the database schema to read from: "main" when duplicating and "imported"
	 * for an attached archive database. Rows of sketch from are copied into sketch to.
	 */
	private void copySketchData(final String tablePrefix, final int from, final int to) {
		sketchDao.copySketchesFrom(tablePrefix, from, to);
		shapeDao.copyShapesFrom(tablePrefix, from, to);
		shapeGroupDao.copyGroupsFrom(tablePrefix, from, to);
		layerDao.copyLayersFrom(tablePrefix, from, to);
		imageDao.copyBitmapsFrom(tablePrefix, from, to);
	}

	/**
	 * A null file or an IOException gives false. OutOfMemoryError is turned into
	 * NotEnoughMemoryException so callers can report low memory instead of crashing.
	 */
	private boolean writeFile(final SketchDocument sketch, final File file, final Exporter exporter)
			throws NotEnoughMemoryException {
		boolean result = false;

		try {
			if (file != null) {
				result = exporter.export(file, sketch);
			}
		} catch (final IOException e) {
			e.printStackTrace();
		} catch (final OutOfMemoryError e) {
			e.printStackTrace();
			throw new NotEnoughMemoryException();
		}

		return result;
	}

	/**
	 * Get MIME type from FileType
	 *
	 * @param fileType
	 *            File type
	 * @return MIME type
	 */
	public static String getMimeType(final FileType fileType) {
		String type = "application/octet-stream";

		switch (fileType) {
		case FT_SKEDIO:
			type = "application/octet-stream";
			break;
		case FT_PNG:
			type = "image/png";
			break;
		case FT_SVG:
			type = "image/svg+xml";
			break;
		}
		return type;
	}

	/**
	 * Removes only the content rows; deleteSketch removes the sketch row and the preview file
	 * separately.
	 */
	private void deleteSketchData(final int sketchId) {
		shapeDao.deleteSketchShapes(sketchId);
		shapeGroupDao.deleteGroups(sketchId);
		layerDao.deleteLayers(sketchId);
		imageDao.deleteBitmaps(sketchId);
	}

	public static Context getAppContext() {
		return (instance == null) ? null : instance.context;
	}

	/**
	 * Splits the shorter screen side into square preview cells. For example, width 1080, spacing
	 * 16, 3 columns and padding 8 give (1080 - 32) / 3 = 349 in integer division, minus 16, which
	 * is 333 pixels. From API 17, real metrics include the area taken by system bars.
	 */
	private int getPreviewSize() {
		final int smallMargin = context.getResources().getDimensionPixelSize(R.dimen.preview_padding);
		final int largeMargin = context.getResources().getDimensionPixelSize(R.dimen.preview_spacing);
		final int numColumns = context.getResources().getInteger(R.integer.preview_column_count);
		final DisplayMetrics metrics = new DisplayMetrics();
		final Display display = ((WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			display.getRealMetrics(metrics);
		} else {
			display.getMetrics(metrics);
		}

		return (Math.min(metrics.widthPixels, metrics.heightPixels) - largeMargin * (numColumns - 1)) / numColumns
				- smallMargin * 2;
	}

	/**
	 * Runs on both the internal and the external share directories, using one timestamp so both
	 * are judged against the same moment.
	 */
	private void cleanCache() {
		final long timestamp = new Date().getTime();
		File directory = getShareDir(false);

		if (directory != null && directory.exists()) {
			deleteOldFiles(directory, timestamp);
		}
		if (isExternalStorageAvailable()) {
			directory = getShareDir(true);
			if (directory != null && directory.exists()) {
				deleteOldFiles(directory, timestamp);
			}
		}
	}

	/**
	 * Writes into the share cache directory and returns null when external storage is requested
	 * but not mounted, when no unique name is left, or when writing fails. FT_SKEDIO uses no
	 * exporter; it is written as a zipped archive by exportSketchFiles, optionally with a preview
	 * PNG of the same base name.
	 */
	public ExportResult exportSketch(final SketchDocument sketch, final FileType fileType, final boolean transparent,
			final boolean withPreview, final boolean external) throws NotEnoughMemoryException {
		BaseExporter exporter;

		// Cannot save external file when SDCard is not available
		if (external && !isExternalStorageAvailable()) {
			return null;
		}

		final String extension = getFileExtension(fileType);

		switch (fileType) {
		case FT_SKEDIO:
			exporter = null;
			break;
		case FT_PNG:
			final PngExporter pngExporter = new PngExporter(context);

			pngExporter.setWatermark(false);
			exporter = pngExporter;
			break;
		case FT_SVG:
			exporter = new SvgExporter(context);
			break;
		default:
			return null;
		}

		final File shareDir = getShareDir(external);
		shareDir.mkdir();
		// The preview extension is passed so the chosen base name is free for both the archive and
		// its preview.
		final String fileName = uniqueFileName(sketch.getInfo().getName(), extension, (withPreview) ? ".png" : null, shareDir);

		if (fileName == null) {
			return null;
		}

		final ExportResult result = new ExportResult();
		final File sketchFile = new File(shareDir, fileName + extension);
		if (external) {
			sketchFile.setReadable(true, false);
		}
		result.sketchFile = sketchFile;

		if (exporter != null) {
			// A transparent export turns off both the paper background and the grid.
			exporter.setBackgroundEnabled(!transparent);
			exporter.setGridEnabled(!transparent);
			if (!writeFile(sketch, sketchFile, exporter)) {
				return null;
			}
		} else {
			File previewFile = null;

			if (withPreview) {
				previewFile = new File(shareDir, fileName + ".png");
				if (external) {
					previewFile.setReadable(true, false);
				}
			}

			if (exportSketchFiles(sketch, sketchFile, previewFile)) {
				result.previewFile = previewFile;
			} else {
				return null;
			}
		}

		return result;
	}

	/**
	 * Status codes: -1 when unzipping is refused or the properties cannot be read, -2 when the
	 * archive is malformed or from another package, and -3 when its file or schema version is
	 * newer than this code writes. On success, status is the new sketch id.
	 */
	public ImportResult importSketch(final InputStream inputStream) {
		final File databaseFile = context.getDatabasePath("imported");
		final File sketchDir = context.getDir("import", Context.MODE_PRIVATE);

		sketchDir.mkdir();

		// Clean-up
		for (final File file : sketchDir.listFiles()) {
			file.delete();
		}

		try {
			if (!FileUtils.unzip(inputStream, sketchDir)) {
				return new ImportResult(-2, null);
			}
		} catch (final SecurityException e) {
			return new ImportResult(-1, null);
		}

		final File propertyFile = new File(sketchDir, ".properties");

		if (!propertyFile.exists()) {
			return new ImportResult(-2, null);
		}

		final Properties properties = new Properties();

		try (final FileInputStream propertyInput = new FileInputStream(propertyFile)) {
			properties.load(propertyInput);
		} catch (final IOException e) {
			e.printStackTrace();
			return new ImportResult(-1, null);
		}

		// The default "null" string cannot match the expected package, so a missing property
		// rejects the archive.
		final String appPackage = properties.getProperty("app_package", "null");
		final int appVersion, fileVersion, schemaVersion;

		try {
			appVersion = Integer.parseInt(properties.getProperty("app_version", "0"));
			fileVersion = Integer.parseInt(properties.getProperty("file_version", "0"));
			schemaVersion = Integer.parseInt(properties.getProperty("schema_version", "0"));
		} catch (final NumberFormatException e) {
			return new ImportResult(-2, null);
		}

		if (!appPackage.equals("com.evritia.skedio") || appVersion == 0 || schemaVersion == 0) {
			return new ImportResult(-2, null);
		}

		// Versions newer than those written by exportSketchFiles (file 9, schema 124) are refused;
		// older schemas are upgraded further below.
		if (fileVersion > 9 || schemaVersion > 124) {
			return new ImportResult(-3, null);
		}

		// A fresh database file is built for each import, so tables from an earlier import never
		// mix in.
		if (databaseFile.exists()) {
			databaseFile.delete();
		}

		final SQLiteDatabase importDatabase = SQLiteDatabase.openOrCreateDatabase(databaseFile, null);

		DbFileUtils.executeSqlFile(importDatabase, new File(sketchDir, "schema.sql"));

		final File[] csvFiles = sketchDir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(final File dir, final String name) {
				return name.toLowerCase().endsWith(".csv");
			}
		});

		final File[] imageFiles = sketchDir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(final File dir, final String name) {
				return name.startsWith("img_");
			}
		});

		BitmapDao importImageDao = null;

		if (imageFiles.length > 0) {
			importImageDao = new BitmapDao(importDatabase);
		}

		importDatabase.beginTransaction();

		for (final File csvFile : csvFiles) {
			// The table name is the file name without its last extension, so "shape_group.csv"
			// loads into table shape_group.
			final String tableName = csvFile.getName().replaceFirst("[.][^.]+$", "");
			DbFileUtils.importCsvToTable(importDatabase, tableName, csvFile);
		}
		for (final File file : imageFiles) {
			// importImageDao is only created when imageFiles is non-empty, and this loop only runs
			// in that same case.
			importImageDao.importBitmap(file, 1);
		}

		importDatabase.setTransactionSuccessful();
		importDatabase.endTransaction();

		// The upgrade runs on the import database before copying, so its tables match the main
		// schema column for column.
		if (schemaVersion < 124) {
			importDatabase.beginTransaction();
			dbHelper.onUpgrade(importDatabase, schemaVersion, 124);
			importDatabase.setTransactionSuccessful();
			importDatabase.endTransaction();
		}

		importDatabase.close();

		// Attaching under the alias imported is what lets copySketchData read tables through the
		// "imported" prefix. The archive's sketch is expected to have id 1.
		database.execSQL("ATTACH DATABASE '" + databaseFile.getPath() + "' AS imported");
		beginTransaction();

		final int newSketchId = sketchDao.insertSketch("Imported", 0);

		copySketchData("imported", 1, newSketchId);
		endTransaction();
		database.execSQL("DETACH DATABASE imported");

		final File preview = new File(sketchDir, "preview.png");

		if (preview.exists()) {
			savePreviewFromFile(preview.getPath(), newSketchId);
		}

		final SketchInfo info = getSketch(newSketchId);
		sketches.add(info);

		return new ImportResult(newSketchId, info);
	}

	/**
	 * Copies all rows of the original sketch and its preview file, then sets the requested name on
	 * the copy.
	 */
	public SketchInfo duplicateSketch(final int originalSketchId, final String newSketchName) {
		final int newSketchId = sketchDao.insertSketch("newSketchName", 0);

		copySketchData("main", originalSketchId, newSketchId);
		sketchDao.updateSketchName(newSketchId, newSketchName);

		final String filePattern = context.getFilesDir().getAbsolutePath() + "/%d.png";

		FileUtils.copyFile(new File(String.format(Locale.US, filePattern, originalSketchId)), new File(String.format(Locale.US,
				filePattern, newSketchId)));

		final SketchInfo info = getSketch(newSketchId);
		sketches.add(info);
		return info;
	}

	/**
	 * Every new sketch gets one layer with id 1, and a preview filled with the style's paper
	 * colour until a real preview is saved.
	 */
	public SketchInfo createSketch(final String sketchName, final int styleId) {
		final int sketchId = sketchDao.insertSketch(sketchName, styleId);
		final Layer defaultLayer = new Layer(1, 1);

		layerDao.insertLayer(sketchId, defaultLayer);
		savePreviewColor(SketchStyle.styles.get(styleId).getPaperColor(), sketchId);
		final SketchInfo info = getSketch(sketchId);
		sketches.add(info);
		return info;
	}

	/**
	 * Removes path and wildcard characters and dots, then turns each whitespace character into an
	 * underscore. For example, "My sketch: v2.1" becomes "My_sketch_v21". Only an empty input
	 * returns "_"; a name made only of removed characters returns an empty string.
	 */
	public String sanitizeName(final String name) {
		if (name.isEmpty()) {
			return "_";
		} else {
			return name.replaceAll("[\\\\/?%*:|\"<>.]+", "").replaceAll("\\s{1}", "_");
		}
	}

	/**
	 * Returns baseName, or baseName_1, baseName_2 and so on, up to baseName_98. Only files
	 * starting with baseName are listed. With Plan.png and Plan_1.png present, the first pass
	 * clashes on Plan, the second on Plan_1, and the third returns Plan_2. Returns null when the
	 * directory cannot be listed or all candidates are taken.
	 */
	public String uniqueFileName(final String name, final String sketchExtension, final String previewExtension,
			final File directory) {
		final String baseName = sanitizeName(name);
		final File[] fileList = directory.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(final File dirName, final String fileName) {
				return fileName.startsWith(baseName);
			}
		});
		if (fileList == null) {
			return null;
		}

		// Find an exclusive name
		int fileCount = 1;
		boolean exportNameOK = false;
		String exportFileName = baseName;

		while (!exportNameOK && fileCount < 100) {
			exportNameOK = true;
			for (final File file : fileList) {
				final String fileName = file.getName();
				if (fileName.equals(exportFileName + sketchExtension)
						|| (previewExtension != null && fileName.equals(exportFileName + previewExtension))) {
					exportNameOK = false;
					exportFileName = baseName + "_" + fileCount;
					fileCount++;
					break;
				}
			}
		}

		return (fileCount < 100) ? exportFileName : null;
	}

	/**
	 * commit writes synchronously, so the id is stored before the method returns.
	 */
	public void setLastOpenedSketchId(final int sketchId) {
		final SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("lastOpenedSketchId", sketchId);
		editor.commit();
	}

	public void savePreviewColor(final int color, final int sketchId) {
		final int previewSize = getPreviewSize();

		final Bitmap bitmap = Bitmap.createBitmap(previewSize, previewSize, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);

		canvas.drawColor(color);
		savePreview(bitmap, sketchId);
		bitmap.recycle();
	}

	/**
	 * An image without an index gets the next tag id from the current sketch. The bitmap row is
	 * written only when retain reports the first reference, so an image shared by several shapes
	 * is stored once.
	 */
	public void addShape(final Shape shape) {
		if (shape instanceof ImageElement) {
			final ScBitmap image = ((ImageElement) shape).getImage();

			if (image.getIndex() == 0) {
				image.setIndex(currentSketch.nextTagId());
			}
			if (image.retain() == 1) {
				imageDao.saveBitmap(currentSketchId, image);
			}
		}
		shapeDao.insertShape(currentSketchId, shape, false);
	}

	/**
	 * The bitmap row is deleted only when release reports that no shape references the image any
	 * more.
	 */
	public void deleteShape(final Shape shape, final int zIndex) {
		if (shape instanceof ImageElement) {
			final ScBitmap image = ((ImageElement) shape).getImage();

			if (image.release() == 0) {
				imageDao.deleteBitmap(currentSketchId, image.getIndex());
			}
		}
		shapeDao.deleteShape(currentSketchId, shape.getId(), zIndex);
	}

	public void addShapeGroup(final Group2 group) {
		shapeGroupDao.insertGroup(currentSketchId, group);
	}

	/**
	 * Renders the whole sketch at the list preview size and replaces the stored preview for its
	 * id.
	 */
	public void savePreviewForSketch(final SketchDocument sketch) {
		final int padding = context.getResources().getDimensionPixelSize(R.dimen.sketch_preview_padding);
		final Bitmap smallBitmap = renderSketch(sketch, sketch.getRoot(), getPreviewSize(), padding);

		savePreview(smallBitmap, sketch.getInfo().getId());
		smallBitmap.recycle();
	}

	/**
	 * The ShapeListener callbacks ignore their sketch argument and write against currentSketchId.
	 */
	@Override
	public void shiftLayerOrders(final SketchDocument sketch, final Group group, final int level, final int targetId,
			final int targetHeight) {
		layerDao.shiftLayersInRange(currentSketchId, level, targetId, targetHeight);
	}

	@Override
	public void visitShape(final SketchDocument sketch, final Shape shape) {
		shapeDao.updateShapeOrder(currentSketchId, shape);
	}

	@Override
	public void visitGroup(final SketchDocument sketch, final Group2 sketchItem) {
		shapeGroupDao.updateGroup(currentSketchId, sketchItem);
	}

	@Override
	public void shiftGroupOrders(final SketchDocument sketch, final Group2 group, final int level, final int targetId,
			final int targetHeight) {
		final int groupId = group.getId();

		shapeDao.shiftZIndexRange(currentSketchId, groupId, level, targetId, targetHeight);
		shapeGroupDao.shiftZIndexInRange(currentSketchId, groupId, level, targetId, targetHeight);
	}

	@Override
	public void visitLayer(final SketchDocument sketch, final Layer guide) {
		layerDao.updateLayerZIndex(currentSketchId, guide);
	}

	/**
	 * Uses a fixed 500-pixel square with 5-pixel padding, independent of the screen, so archive
	 * previews have the same size on every device.
	 */
	public void exportPreview(final SketchDocument sketch, final File file) {
		final int previewSize = 500;
		final int padding = 5;
		final Bitmap smallBitmap = renderSketch(sketch, sketch.getRoot(), previewSize, padding);

		try (final FileOutputStream out = new FileOutputStream(file)) {
			smallBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (final Exception e) {
			e.printStackTrace();
		}
		smallBitmap.recycle();
	}

	public void addLayer(final Layer guide) {
		layerDao.insertLayer(currentSketchId, guide);
	}

	public void setTag(final Object tag) {
		this.tag = tag;
	}

	public boolean isDatabaseCreated() {
		return dbHelper.isCreated();
	}

	/**
	 * Writes into the external export directory and returns false when external storage is not
	 * mounted. Any type other than PNG or SVG is written as an archive without a preview.
	 */
	public boolean exportToFile(final SketchDocument sketch, final FileType fileType, final boolean transparent)
			throws NotEnoughMemoryException {
		boolean result = false;

		if (!isExternalStorageAvailable()) {
			return result;
		}

		BaseExporter exporter;

		switch (fileType) {
		case FT_PNG:
			final PngExporter pngExporter = new PngExporter(context);

			pngExporter.setWatermark(false);
			exporter = pngExporter;
			break;
		case FT_SVG:
			exporter = new SvgExporter(context);
			break;
		default:
			exporter = null;
		}

		final File exportDir = getExportDir();
		final String extension = getFileExtension(fileType);
		final String fileName = uniqueFileName(sketch.getInfo().getName(), extension, null, exportDir);
		if (fileName == null) {
			return false;
		}
		final File sketchFile = new File(exportDir, fileName + extension);

		if (exporter != null) {
			exporter.setBackgroundEnabled(!transparent);
			exporter.setGridEnabled(!transparent);
			result = writeFile(sketch, sketchFile, exporter);
		} else {
			result = exportSketchFiles(sketch, sketchFile, null);
		}

		return result;
	}

	/**
	 * Clears the private export directory, writes the schema, one CSV per table, the bitmaps, the
	 * properties and a preview, then zips the directory into exportFile. The property values must
	 * stay within the limits that importSketch accepts. Returns false if the schema asset, the
	 * bitmaps, the properties or the preview copy fail, or if zipping fails.
	 */
	public boolean exportSketchFiles(final SketchDocument sketch, final File exportFile, final File previewFile) {
		boolean result = false;
		final int sketchId = sketch.getInfo().getId();
		final File sketchDir = context.getDir("export", Context.MODE_PRIVATE);

		sketchDir.mkdir();

		for (final File file : sketchDir.listFiles()) {
			file.delete();
		}

		final File sqlFile = new File(sketchDir, "schema.sql");
		final boolean sqlOK = FileUtils.copyAsset(context, "sql/db_create.sql", sqlFile);

		if (!sqlOK) {
			return false;
		}

		sketchDao.exportSketches(new File(sketchDir, "sketch.csv"), sketchId);
		shapeDao.exportShapes(new File(sketchDir, "shape.csv"), sketchId);
		shapeGroupDao.exportGroups(new File(sketchDir, "shape_group.csv"), sketchId);
		layerDao.exportLayers(new File(sketchDir, "layer.csv"), sketchId);
		if (!imageDao.exportBitmaps(sketchDir, sketchId)) {
			return false;
		}

		final Properties properties = new Properties();

		properties.setProperty("app_package", "com.evritia.skedio");
		properties.setProperty("app_version", Integer.toString(66));
		properties.setProperty("schema_version", Integer.toString(124));
		properties.setProperty("file_version", Integer.toString(9));

		final File propertyFile = new File(sketchDir, ".properties");

		try (final FileOutputStream outputStream = new FileOutputStream(propertyFile)) {
			properties.store(outputStream, "Skedio sketch");
			outputStream.close();
		} catch (final Exception e) {
			e.printStackTrace();
			return false;
		}

		final File preview = new File(sketchDir, "preview.png");

		exportPreview(sketch, preview);

		// With no previewFile requested, zipping goes ahead directly; otherwise it happens only if
		// the preview copy succeeded.
		if (previewFile == null || FileUtils.copyFile(preview, previewFile)) {
			result = FileUtils.zipDirectory(sketchDir, exportFile);
		}
		return result;
	}

	/**
	 * Passes the layer as root, so only that layer's content is framed and drawn.
	 */
	public Bitmap renderLayerPreview(final SketchDocument sketch, final Layer layer) {
		final int size = context.getResources().getDimensionPixelSize(R.dimen.layer_preview_size);
		final int padding = context.getResources().getDimensionPixelSize(R.dimen.layer_preview_padding);

		return renderSketch(sketch, layer, size, padding);
	}

	/**
	 * Only PNG is supported; any other type or unmounted storage returns null. Returns the written
	 * file, or null when no name is free or writing fails.
	 */
	public File exportToPictures(final SketchDocument sketch, final FileType fileType, final boolean transparent)
			throws NotEnoughMemoryException {
		boolean result = false;
		File file = null;

		if (!isExternalStorageAvailable() || fileType != FileType.FT_PNG) {
			return null;
		}

		final PngExporter pngExporter = new PngExporter(context);

		pngExporter.setWatermark(false);
		if (pngExporter != null) {
			pngExporter.setBackgroundEnabled(!transparent);
			pngExporter.setGridEnabled(!transparent);

			final File exportDir = getPicturesDir();
			final String extension = getFileExtension(fileType);
			final String fileName = uniqueFileName(sketch.getInfo().getName(), extension, null, exportDir);

			if (fileName != null) {
				file = new File(exportDir, fileName + extension);
				result = writeFile(sketch, file, pngExporter);
			}

			if (!result) {
				file = null;
			}
		}

		return file;
	}

	public void clearDatabaseCreated() {
		dbHelper.setCreated(false);
	}

	/**
	 * Also renames the cached SketchInfo, so the list shows the new name without reloading.
	 */
	public void renameSketch(final int sketchId, final String name) {
		sketchDao.updateSketchName(sketchId, name);
		for (final SketchInfo sketch : getSketches()) {
			if (sketch.getId() == sketchId) {
				sketch.setName(name);
				break;
			}
		}

	}

	public void updateShape(final Shape shape) {
		shapeDao.updateShape(currentSketchId, shape);
	}

	public void removeShapeGroup(final Group2 group) {
		shapeGroupDao.deleteGroup(currentSketchId, group.getId());
	}

	public void setCurrentSketch(final SketchDocument sketch) {
		currentSketch = sketch;
	}

	public void updateLayer(final Layer layer) {
		layerDao.updateLayer(currentSketchId, layer);
	}

	/**
	 * Returns quietly when the file cannot be decoded. The image is scaled to a square, so a
	 * non-square source is stretched.
	 */
	public void savePreviewFromFile(final String filePath, final int sketchId) {
		final int previewSize = getPreviewSize();
		final Bitmap bitmap = BitmapFactory.decodeFile(filePath);
		if (bitmap == null) {
			return;
		}
		final Bitmap smallBitmap = Bitmap.createScaledBitmap(bitmap, previewSize, previewSize, true);
		savePreview(smallBitmap, sketchId);
		smallBitmap.recycle();
		bitmap.recycle();
	}

	/**
	 * Returns false without loading when a sketch is already open or the sketch row is missing. It
	 * is synchronized with closeCurrentSketch, so the open check and the assignment cannot overlap
	 * a close.
	 */
	public synchronized boolean openSketch(final int sketchId) throws NotEnoughMemoryException, UnableToLoadException {
		if (getCurrentSketch() != null) {
			return false;
		}

		final SketchDocument sketch = loadSketch(sketchId);

		if (sketch != null) {
			setLastOpenedSketchId(sketchId);
			setCurrentSketch(sketch);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sorting makes the examples import in file-name order, which fixes the order of their new
	 * sketch ids. Each asset is copied to the cache, imported through importSketch, then deleted.
	 */
	public void importExamples() {
		final File cacheDir = context.getCacheDir();
		cacheDir.mkdir();

		try {
			final String[] fileNames = context.getAssets().list("examples");
			Arrays.sort(fileNames);

			for (final String fileName : fileNames) {
				final File cacheFile = new File(cacheDir, fileName);

				FileUtils.copyAsset(context, "examples/" + fileName, cacheFile);
				if (cacheFile.exists()) {
					importSketch(new FileInputStream(cacheFile));
					cacheFile.delete();
				}
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}

		// Clean-up
		for (final File file : cacheDir.listFiles()) {
			file.delete();
		}
	}

	public void replaceShape(final Shape updatedShape) {
		shapeDao.insertShape(currentSketchId, updatedShape, true);
	}

	public void deleteLayer(final Layer layer) {
		layerDao.deleteLayer(currentSketchId, layer.getId());
	}

	/**
	 * Group and layer ids start at 1 for the default layer, so any id above 1 means an extra group
	 * or layer exists; a maximum of 1 returns false.
	 */
	public boolean hasStackedItems(final int sketchId) {
		final int nextGroupId = Math.max(shapeGroupDao.maxGroupId(sketchId), layerDao.maxLayerId(sketchId));

		return (nextGroupId > 1);
	}

	/**
	 * Returns null when the sketch row is missing. Bitmaps load before shapes because shapes are
	 * resolved against them by index. The counters are set from the stored maximum ids, so new ids
	 * continue after the existing ones. Memory exhaustion becomes NotEnoughMemoryException; any
	 * other failure becomes UnableToLoadException.
	 */
	public SketchDocument loadSketch(final int sketchId) throws NotEnoughMemoryException, UnableToLoadException {
		final SketchDocument sketch = sketchDao.loadDocument(sketchId);

		if (sketch == null) {
			return null;
		}

		sketch.setStorage(this);
		currentSketchId = sketchId;

		try {
			final Map<Integer, ScBitmap> shapeImages = imageDao.loadBitmaps(sketchId);

			sketch.setTagCounter(imageDao.maxBitmapId(sketchId));
			sketch.setShapes(shapeDao.loadShapes(sketchId, shapeImages));
			sketch.setShapeCounter(shapeDao.getMaxId(sketchId));
			sketch.setGroups(shapeGroupDao.loadGroups(sketchId));
			sketch.setLayers(layerDao.loadLayers(sketchId));
			sketch.setGroupCounter(Math.max(shapeGroupDao.maxGroupId(sketchId), layerDao.maxLayerId(sketchId)));
			sketch.rebuild();
		} catch (final OutOfMemoryError e) {
			e.printStackTrace();
			throw new NotEnoughMemoryException();
		} catch (final Exception e) {
			e.printStackTrace();
			throw new UnableToLoadException();
		}

		return sketch;
	}

	/**
	 * The database is closed and the instance dropped only when the last reference is released
	 * while no sketch is open; otherwise it stays open.
	 */
	public void release() {
		if (openCount > 0) {
			openCount--;
		}
		if (openCount == 0 && currentSketch == null) {
			closeDatabase();
			instance = null;
		}
	}

	public SharedPreferences getPreferences() {
		return preferences;
	}

	public SketchInfo getSketch(final int sketchId) {
		return sketchDao.loadSketchInfo(sketchId);
	}

	/**
	 * -1 means no sketch was open, matching what closeCurrentSketch stores.
	 */
	public int getLastOpenedSketchId() {
		return preferences.getInt("lastOpenedSketchId", -1);
	}

	/**
	 * Runs in one transaction. First each group is deleted and its content moved into its parent
	 * at the group's z index. Then everything is merged into layer 1: if layer 1 exists, its
	 * content is shifted to start at its order and later layers are pushed up to make room;
	 * otherwise a new layer 1 is inserted. Each other layer is then deleted and its content moved
	 * into layer 1 at its z index. Returns false only when the sketch row is missing.
	 */
	public boolean flattenSketch(final int sketchId) {
		boolean result = false;
		final SketchDocument sketch = sketchDao.loadDocument(sketchId);

		if (sketch != null) {
			final Map<Integer, Group2> groups = shapeGroupDao.loadGroups(sketchId);
			final Map<Integer, Layer> layers = layerDao.loadLayers(sketchId);

			beginTransaction();

			for (final Group2 group : groups.values()) {
				final int groupId = group.getId();
				final int parentId = group.getParentId();
				final int zIndex = shapeGroupDao.getZIndex(sketchId, groupId);

				shapeGroupDao.deleteGroup(sketchId, groupId);
				shiftShapes(sketchId, groupId, parentId, zIndex, false);
			}
			final Layer firstLayer = layers.get(1);
			final Layer baseLayer;

			if (firstLayer != null) {
				final int targetZIndex = firstLayer.getOrder();

				if (targetZIndex != 0) {
					shapeDao.shiftZIndexInGroup(sketchId, 1, targetZIndex);
					shapeGroupDao.shiftZIndex(sketchId, 1, targetZIndex);
				}

				final Span minMaxSpan = new Span(shapeDao.getZIndexRange(sketchId, 1),
						shapeGroupDao.getZIndexRange(sketchId, 1));
				final int numZ = minMaxSpan.max - minMaxSpan.min;

				if (numZ > 0) {
					layerDao.shiftLayers(sketchId, targetZIndex + 1, numZ);
				}
				baseLayer = new Layer(1, 1);
				baseLayer.setOrder(targetZIndex);
				layerDao.updateLayer(sketchId, baseLayer);
				// Layer 1 is taken out of the map so the merge loop below does not delete it or
				// move it into itself.
				layers.remove(1);
			} else {
				baseLayer = new Layer(1, 1);
				layerDao.insertLayer(sketchId, baseLayer);
			}

			for (final Layer layer : layers.values()) {
				final int layerId = layer.getId();
				final int zIndex = layerDao.getLayerZIndex(sketchId, layerId);

				layerDao.deleteLayer(sketchId, layerId);
				shiftShapes(sketchId, layerId, 1, zIndex, true);
			}
			// After merging, layer 1 is the only layer left, so its order is reset to 0.
			baseLayer.setOrder(0);
			layerDao.updateLayerZIndex(sketchId, baseLayer);
			endTransaction();
			result = true;
		}

		return result;
	}

	/**
	 * Returns the closed sketch's id, or -1 when none was open, and clears the stored last-opened
	 * id.
	 */
	public synchronized int closeCurrentSketch() {
		int currentId = -1;

		if (currentSketch != null) {
			currentId = currentSketch.getInfo().getId();
			setLastOpenedSketchId(-1);
			setCurrentSketch(null);
		}
		return currentId;
	}

	public void deleteSketch(final int sketchId) {
		sketchDao.deleteSketch(sketchId);
		deleteSketchData(sketchId);

		for (final SketchInfo sketch : sketches) {
			if (sketch.getId() == sketchId) {
				// Breaking right after removal ends the for-each loop, which would otherwise throw
				// ConcurrentModificationException on the next step.
				sketches.remove(sketch);
				break;
			}
		}

		final String previewPath = context.getFilesDir().getAbsolutePath();
		new File(previewPath + "/" + String.valueOf(sketchId) + ".png").delete();
	}

	/**
	 * The result of mkdirs is not checked; an existing directory is returned as is.
	 */
	public File getExportDir() {
		final File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Skedio");

		dir.mkdirs();
		return dir;
	}

	public File getPicturesDir() {
		final File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
				+ "/Skedio");

		dir.mkdirs();
		return dir;
	}

	public boolean isExternalStorageAvailable() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	public void beginTransaction() {
		database.beginTransaction();
	}

	/**
	 * Always marks the transaction successful, so every beginTransaction and endTransaction pair
	 * commits. Each beginTransaction must be matched by exactly one endTransaction.
	 */
	public void endTransaction() {
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	public void closeDatabase() {
		database.close();
	}

	public void saveCurrentSketch() {
		sketchDao.saveSketch(currentSketch);
	}

	public SketchDocument getCurrentSketch() {
		return currentSketch;
	}

	public ArrayList<SketchInfo> getSketches() {
		return sketches;
	}

	public Object getTag() {
		return tag;
	}

}
