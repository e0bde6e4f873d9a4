;; Stand-in for the malli schema library, which no registry here serves. It holds the members the
;; project and the reitit stand-ins call: the default registry, and validation, humanized errors
;; and string coercion for the schema forms the project uses (:map with optional keys, :vector,
;; :sequential, :int, :double, :string, :boolean, :keyword, :any, :enum, :maybe, :or, :ref).
(ns malli.core)

;; In malli, :double accepts only doubles; here it accepts any number, so an integer passes.
(def default-registry
  {:int int? :double number? :number number? :string string? :boolean boolean?
   :keyword keyword? :any any? :nil nil?})

(defn form
  "The schema as a vector form: map shorthand {:k :int} becomes [:map [:k :int]]."
  [schema]
  (if (map? schema) (into [:map] (map vec) schema) schema))

(defn props-and-children
  "[properties children] of a vector schema."
  [[_ & more]]
  (if (map? (first more)) [(first more) (rest more)] [nil more]))

(defn entries
  "[key properties schema] of each entry of a :map schema."
  [schema]
  (for [[k & more] (second (props-and-children schema))]
    (if (map? (first more)) [k (first more) (second more)] [k nil (first more)])))

(defn- resolve-ref [registry schema]
  (let [target (get registry schema)]
    (when-not target (throw (ex-info (str "Unknown schema: " schema) {:schema schema})))
    target))

(defn- kind [registry schema]
  (let [schema (form schema)]
    (cond (vector? schema) (first schema)
          (fn? (get registry schema)) schema
          :else ::named)))

;; malli's explain answers nil for a valid value and otherwise a map holding :errors. This one
;; returns a vector of {:path :message} maps, which is empty when the value is valid.
(defn explain
  "Returns the errors of value against schema as [{:path [...] :message \"...\"}], empty if valid."
  [schema value {:keys [registry]}]
  (letfn [(err [path msg] [{:path path :message msg}])
          (check [schema value path]
            (let [schema (form schema)
                  [_ children] (when (vector? schema) (props-and-children schema))]
              (case (kind registry schema)
                ::named (check (resolve-ref registry schema) value path)
                :ref (check (resolve-ref registry (first children)) value path)
                :map (if-not (map? value)
                       (err path "invalid type")
                       (mapcat (fn [[k props child]]
                                 (if (contains? value k)
                                   (check child (get value k) (conj path k))
                                   (when-not (:optional props) (err (conj path k) "missing required key"))))
                               (entries schema)))
                (:vector :sequential) (if-not (sequential? value)
                                        (err path "invalid type")
                                        (mapcat #(check (first children) %1 (conj path %2)) value (range)))
                :maybe (when (some? value) (check (first children) value path))
                :or (when (every? seq (map #(check % value path) children))
                      (err path "does not match any alternative"))
                :enum (when-not (some #{value} children)
                        (err path (str "should be either " (clojure.string/join ", " (map pr-str children)))))
                (when-not ((get registry schema) value)
                  (err path (str "should be " (case schema :int "an int" :double "a double"
                                                    :boolean "a boolean" :string "a string"
                                                    (str "of type " (name schema)))))))))]
    (vec (check schema value []))))

(defn validate [schema value options]
  (empty? (explain schema value options)))

;; malli keeps humanize in malli.error, where it takes explain's map; here it sits in malli.core
;; and takes the error vector.
(defn humanize
  "Turns explain's errors into malli's humanized shape: messages nested by their path."
  [errors]
  (reduce (fn [acc {:keys [path message]}]
            (if (seq path)
              (update-in acc path (fnil conj []) message)
              (conj (if (map? acc) [] (or acc [])) message)))
          nil errors))

(defn- from-string [type value]
  (if-not (string? value)
    value
    (case type
      :int (or (some-> (re-matches #"-?\d+" value) parse-long) value)
      :double (or (parse-double value) value)
      :boolean (case value "true" true "false" false value)
      :keyword (keyword value)
      value)))

(defn coerce
  "Coerces strings in value to the schema's :int, :double, :boolean, :keyword and keyword :enum
  types, and drops map keys that the schema does not name. Validation is left to explain."
  [schema value {:keys [registry] :as options}]
  (let [schema (form schema)
        [_ children] (when (vector? schema) (props-and-children schema))]
    (case (kind registry schema)
      ::named (coerce (resolve-ref registry schema) value options)
      :ref (coerce (resolve-ref registry (first children)) value options)
      :map (if (map? value)
             (reduce (fn [acc [k _ child]]
                       (if (contains? value k) (assoc acc k (coerce child (get value k) options)) acc))
                     {} (entries schema))
             value)
      (:vector :sequential) (if (sequential? value) (mapv #(coerce (first children) % options) value) value)
      :maybe (when (some? value) (coerce (first children) value options))
      :or (reduce (fn [v child] (let [c (coerce child v options)]
                                  (if (validate child c options) (reduced c) v)))
                  value children)
      :enum (if (and (string? value) (keyword? (first children))) (keyword value) value)
      (from-string schema value))))
