;; Stand-in for the timbre logging library, which no registry here serves: the two format macros
;; the project calls, handed on to clojure.tools.logging. Like timbre's, they return nil.
(ns taoensso.timbre
  (:require [clojure.tools.logging :as log]))

(defn- log-at [level args]
  (let [[e fmt & more] (if (instance? Throwable (first args)) args (cons nil args))]
    `(do (log/logf ~level ~e ~fmt ~@more) nil)))

(defmacro infof [& args] (log-at :info args))

(defmacro warnf [& args] (log-at :warn args))
