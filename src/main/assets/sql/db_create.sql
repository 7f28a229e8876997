CREATE TABLE sketch (id INTEGER PRIMARY KEY, name TEXT, style_id INTEGER NOT NULL DEFAULT 0, active_layer_id INTEGER NOT NULL DEFAULT 0, view_left REAL, view_top REAL, view_right REAL, view_bottom REAL);
CREATE TABLE shape (sketch_id INTEGER NOT NULL, id INTEGER NOT NULL, z_index INTEGER, group_id INTEGER, type TEXT, bitmap_id INTEGER, line_type_id INTEGER, font_typeface_id INTEGER, color INTEGER, width REAL, font_size REAL, flags INTEGER, rotation REAL, vertices BLOB, text TEXT, datum BLOB, UNIQUE (sketch_id, id));
CREATE TABLE shape_group (sketch_id INTEGER NOT NULL, id INTEGER NOT NULL, group_id INTEGER, z_index INTEGER, rotation REAL);
CREATE TABLE layer (sketch_id INTEGER NOT NULL, id INTEGER NOT NULL, z_index INTEGER, num INTEGER, name TEXT, flags INTEGER);
CREATE TABLE bitmap (sketch_id INTEGER NOT NULL, id INTEGER NOT NULL, format TEXT, data BLOB, UNIQUE (sketch_id, id));
