;; Shared helpers of the public results.
(ns ixravan.public-results.shared)

;; The project's :id, or nil when the project has none.
(defn project-id-for [project] (:id project))
