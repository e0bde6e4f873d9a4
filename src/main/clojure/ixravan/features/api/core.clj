;; Reads the components of the system map: feature flags, auth, the two database sources, analyses
;; and the seat, user and author sources. Because the keys live here, renaming one means changing
;; only this file.
(ns ixravan.features.api.core
  "Accessors over the system map that the start builds and puts on each request.")

(defn api-ff [system] (:ff system))

(defn api-auth [system] (:auth system))

(defn api-db-source
  "A no-arg fn returning the clojure.java.jdbc db spec of the main database."
  [system]
  ;; Callers invoke the result, as ((api-db-source system)), to get the spec for each use.
  (:db-source system))

(defn api-analytics-db-source
  "A no-arg fn returning the clojure.java.jdbc db spec of the analytics database."
  [system]
  (:analytics-db-source system))

(defn api-analyses [system] (:analyses system))

(defn api-seat-info [system] (:seat-info system))

(defn api-user-info [system] (:user-info system))

(defn api-active-authors-source [system] (:active-authors-source system))
