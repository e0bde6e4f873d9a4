;; Stand-in for malli's registry namespace (see malli/core.clj): registries here are plain maps
;; from a schema name to its type predicate or schema form.
(ns malli.registry)

(defn composite-registry [& registries]
  (apply merge registries))
