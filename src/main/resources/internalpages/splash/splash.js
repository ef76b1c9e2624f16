// The start page shows the logo while the connection is checked; it needs no script of its own.
