;; Stand-in for the timbre logging library, which no registry here serves: the two format macros
;; the project calls, handed on to clojure.tools.logging. Like timbre's, they return nil.
(ns taoensso.timbre
  (:require [clojure.tools.logging :as log]))

(defn- log-at
  "tools.logging's logf takes the same arguments: an optional throwable, the format, its values." [level args]
  `(do (log/logf ~level ~@args) nil))

(defmacro infof [& args] (log-at :info args))

(defmacro warnf [& args] (log-at :warn args))
