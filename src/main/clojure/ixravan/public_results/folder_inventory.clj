;; Builds a public folder inventory for a project from its system-map JSON. The tree is walked
;; level by level, collecting every node that has a children key below the root. Each folder
;; becomes a map with its name, a slash-joined path and, below top level, its parent's path. The
;; result also holds the project id and the context's time-now as a string.
(ns ixravan.public-results.folder-inventory
  (:require [clojure.string :as str]
            [ixravan.analysis.paths :as paths]
            [ixravan.public-results.shared :as shared]
            [ixravan.util.json :as json]
            [evolutionary-metrics.trends.dates :as dates]))

;; A node counts as a folder whenever the children key exists, even if its value is empty.
(defn- folder-node? [node]
  (contains? node :children))

(defn- sorted-folder-children [node]
  (sort-by :name (filter folder-node? (:children node))))

(defn- collect-folders-breadth-first
  "Returns all folder nodes in breadth-first (level-order) order, sorted
  alphabetically within each level, excluding the root."
  [root]
  ;; Children join the back of the queue, so each level finishes before the next begins.
  (loop [queue  (vec (sorted-folder-children root))
         result []]
    (if (empty? queue)
      result
      (let [node (first queue)]
        (recur (into (subvec queue 1) (sorted-folder-children node))
               (conj result node))))))

(defn- join-path [segments]
  (str/join "/" segments))

;; For example, path ["src" "api"] gives path "src/api" and parentPath "src"; a single-segment path
;; gets no parentPath.
(defn- public-folder-node [folder]
  (let [segments       (:path folder)
        parent-segments (butlast segments)
        base           {:name (:name folder)
                        :path (join-path segments)}]
    (if (seq parent-segments)
      (assoc base :parentPath (join-path parent-segments))
      base)))

(defn build-from-system-map
  "Builds the public folder inventory from an already-parsed system-map."
  [{:keys [time-now]} project system-map]
  {:projectId (shared/project-id-for project)
   :asOf (dates/date-time->string time-now)
   :folders (mapv public-folder-node (collect-folders-breadth-first system-map))})

(defn build
  [context project]
  (let [system-map (json/read-when-exists ((:analysis-path-fn context) paths/system-map-json))]
    ;; When the system-map file does not exist, build returns nil rather than an empty inventory.
    (when system-map
      (build-from-system-map context project system-map))))
