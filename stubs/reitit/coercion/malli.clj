;; Stand-in for reitit's malli coercion, which no registry here serves: the coercion that route
;; data carries, read by the reitit.ring.coercion stand-in.
(ns reitit.coercion.malli)

(defn create [{:keys [encode-error options]}]
  {:encode-error (or encode-error identity)
   :options      options})
