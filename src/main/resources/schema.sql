-- Tables of the API, applied at start. Every statement is idempotent.
CREATE TABLE IF NOT EXISTS projects (
  id         SERIAL PRIMARY KEY,
  account_id INTEGER NOT NULL,
  name       TEXT NOT NULL
);
CREATE TABLE IF NOT EXISTS analyses (
  id         SERIAL PRIMARY KEY,
  project_id INTEGER NOT NULL,
  status     TEXT NOT NULL,
  created_at TIMESTAMPTZ NOT NULL DEFAULT now()
);
CREATE TABLE IF NOT EXISTS analytical_units (
  id         SERIAL PRIMARY KEY,
  account_id INTEGER,
  project_id INTEGER NOT NULL,
  type       TEXT NOT NULL,
  name       TEXT NOT NULL
);
CREATE TABLE IF NOT EXISTS observations (
  id                 SERIAL PRIMARY KEY,
  analytical_unit_id INTEGER NOT NULL REFERENCES analytical_units (id),
  metric             TEXT NOT NULL,
  value              DOUBLE PRECISION NOT NULL,
  created_at         TIMESTAMPTZ NOT NULL DEFAULT now()
);
CREATE TABLE IF NOT EXISTS areas (
  id             SERIAL PRIMARY KEY,
  account_id     INTEGER NOT NULL,
  name           TEXT NOT NULL,
  parent_area_id INTEGER REFERENCES areas (id) ON DELETE SET NULL
);
CREATE TABLE IF NOT EXISTS area_projects (
  area_id    INTEGER NOT NULL REFERENCES areas (id) ON DELETE CASCADE,
  project_id INTEGER NOT NULL,
  PRIMARY KEY (area_id, project_id)
);
CREATE TABLE IF NOT EXISTS tags (
  id         SERIAL PRIMARY KEY,
  account_id INTEGER NOT NULL,
  name       TEXT NOT NULL
);
CREATE TABLE IF NOT EXISTS unit_tags (
  analytical_unit_id INTEGER NOT NULL REFERENCES analytical_units (id) ON DELETE CASCADE,
  tag_id             INTEGER NOT NULL REFERENCES tags (id) ON DELETE CASCADE,
  PRIMARY KEY (analytical_unit_id, tag_id)
);
CREATE TABLE IF NOT EXISTS dashboards (
  id          SERIAL PRIMARY KEY,
  account_id  INTEGER NOT NULL,
  owner_id    INTEGER NOT NULL,
  name        TEXT NOT NULL,
  template_id TEXT,
  layout      TEXT NOT NULL DEFAULT '[]',
  created_at  TIMESTAMPTZ NOT NULL DEFAULT now(),
  updated_at  TIMESTAMPTZ NOT NULL DEFAULT now(),
  deleted_at  TIMESTAMPTZ
);
CREATE TABLE IF NOT EXISTS events (
  id            SERIAL PRIMARY KEY,
  account_id    INTEGER NOT NULL,
  project_id    INTEGER,
  user_id       INTEGER,
  user_identity TEXT,
  event_type    TEXT NOT NULL,
  event_data    TEXT NOT NULL DEFAULT '{}',
  created_at    TIMESTAMPTZ NOT NULL DEFAULT now()
)
