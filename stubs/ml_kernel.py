#!/usr/bin/env python3
"""Stand-in for the product's Python ML kernel (python3 standard library only).

The backend starts one process per training or computation, writes one JSON request on stdin and reads one JSON
answer on stdout ({"error": "..."} when the request cannot be done). It fits the plainest algorithms on the rows it
is sent: LINEAR_REGRESSION and LOGISTIC_REGRESSION (prediction) and KMEANS (clustering), plus ENSEMBLE models of
those. Any other algorithm fails with a message naming it.

Ops: train, score, evaluate (scores rows, or takes their logged predictions, with the metrics against the target they hold),
pdp (partial dependence), subpopulation, shapley (Monte Carlo Shapley feature importance).
Rows are lists of strings (null for no value) in the order of "columns".
"""
import json
import math
import random
import sys

FITTED = ("LINEAR_REGRESSION", "LOGISTIC_REGRESSION", "KMEANS")


def fnum(v):
    if v is None or v == "":
        return None
    try:
        x = float(v)
    except (TypeError, ValueError):
        return None
    return None if math.isnan(x) or math.isinf(x) else x


# ---- encoding of the input features into a numeric matrix

def fit_encoder(features, rows, idx):
    enc = []
    for f in features:
        col = [r[idx[f["name"]]] for r in rows]
        e = {"name": f["name"], "type": f["type"], "missing": f.get("missing_handling") or "IMPUTE"}
        if f["type"] == "NUMERIC":
            vals = sorted(x for x in (fnum(v) for v in col) if x is not None)
            if not vals:
                vals = [0.0]
            how = f.get("missing_impute_with") or "MEAN"
            if how == "MEDIAN":
                e["impute"] = vals[len(vals) // 2]
            elif how == "MODE":
                e["impute"] = max(set(vals), key=vals.count)
            else:
                e["impute"] = sum(vals) / len(vals)
            resc = f.get("rescaling") or "AVGSTD"
            if resc == "MINMAX":
                e["shift"], e["scale"] = vals[0], (vals[-1] - vals[0]) or 1.0
            elif resc == "AVGSTD":
                m = sum(vals) / len(vals)
                e["shift"], e["scale"] = m, math.sqrt(sum((x - m) ** 2 for x in vals) / len(vals)) or 1.0
            else:
                e["shift"], e["scale"] = 0.0, 1.0
        else:
            counts = {}
            for v in col:
                if v is not None and v != "":
                    counts[v] = counts.get(v, 0) + 1
            e["values"] = sorted(counts, key=lambda k: (-counts[k], k))[:100]
        enc.append(e)
    return enc


def input_names(enc):
    names = []
    for e in enc:
        if e["type"] == "NUMERIC":
            names.append(e["name"])
        else:
            names.extend(e["name"] + ":" + v for v in e["values"])
    return names


def encode_row(enc, row, idx):
    """The encoded row, or None when a DROP_ROW feature has no value."""
    out = []
    for e in enc:
        v = row[idx[e["name"]]] if e["name"] in idx else None
        if e["type"] == "NUMERIC":
            x = fnum(v)
            if x is None:
                if e["missing"] == "DROP_ROW":
                    return None
                x = e["impute"]
            out.append((x - e["shift"]) / e["scale"])
        else:
            if (v is None or v == "") and e["missing"] == "DROP_ROW":
                return None
            out.extend(1.0 if v == c else 0.0 for c in e["values"])
    return out


# ---- fitting

def solve(a, b):
    n = len(b)
    m = [a[i][:] + [b[i]] for i in range(n)]
    for c in range(n):
        p = max(range(c, n), key=lambda r: abs(m[r][c]))
        m[c], m[p] = m[p], m[c]
        if abs(m[c][c]) < 1e-12:
            m[c][c] = 1e-12
        for r in range(n):
            if r != c:
                f = m[r][c] / m[c][c]
                if f:
                    for k in range(c, n + 1):
                        m[r][k] -= f * m[c][k]
    return [m[i][n] / m[i][i] for i in range(n)]


def fit_linear(x, y, alpha=0.0):
    """Least squares with an intercept and an L2 penalty alpha (not on the intercept)."""
    d = len(x[0]) if x else 0
    xtx = [[0.0] * (d + 1) for _ in range(d + 1)]
    xty = [0.0] * (d + 1)
    for row, t in zip(x, y):
        z = [1.0] + row
        for i in range(d + 1):
            zi = z[i]
            if zi:
                xty[i] += zi * t
                xi = xtx[i]
                for j in range(d + 1):
                    xi[j] += zi * z[j]
    for i in range(1, d + 1):
        xtx[i][i] += alpha + 1e-9
    w = solve(xtx, xty)
    return w[0], w[1:]


def softmax(s):
    m = max(s)
    e = [math.exp(v - m) for v in s]
    t = sum(e)
    return [v / t for v in e]


def fit_logistic(x, yi, nclasses, c=1.0, iters=400):
    """Gradient descent on the (multinomial) logistic loss; binary fits one vector for the second class."""
    d = len(x[0]) if x else 0
    k = 1 if nclasses == 2 else nclasses
    w = [[0.0] * (d + 1) for _ in range(k)]
    n = float(len(x))
    lr, l2 = 1.0, 1.0 / (c * n)
    for _ in range(iters):
        g = [[0.0] * (d + 1) for _ in range(k)]
        for row, t in zip(x, yi):
            z = [1.0] + row
            p = proba_from_scores([sum(a * b for a, b in zip(wk, z)) for wk in w], nclasses)
            for j in range(k):
                cls = j + 1 if nclasses == 2 else j
                err = p[cls] - (1.0 if t == cls else 0.0)
                gj = g[j]
                for i in range(d + 1):
                    gj[i] += err * z[i]
        for j in range(k):
            for i in range(d + 1):
                w[j][i] -= lr * (g[j][i] / n + (l2 * w[j][i] if i else 0.0))
    return w


def proba_from_scores(s, nclasses):
    if nclasses == 2:
        p1 = 1.0 / (1.0 + math.exp(-max(-50.0, min(50.0, s[0]))))
        return [1.0 - p1, p1]
    return softmax(s)


def fit_kmeans(x, k, seed, iters=100):
    rnd = random.Random(seed)
    k = max(1, min(k, len(x)))
    cents = [x[rnd.randrange(len(x))][:]]
    while len(cents) < k:
        d2 = [min(dist2(p, c) for c in cents) for p in x]
        tot = sum(d2)
        if tot == 0:
            cents.append(x[rnd.randrange(len(x))][:])
            continue
        r, acc = rnd.random() * tot, 0.0
        for p, dd in zip(x, d2):
            acc += dd
            if acc >= r:
                cents.append(p[:])
                break
    labels = [0] * len(x)
    for _ in range(iters):
        new = [nearest(cents, p) for p in x]
        for j in range(k):
            members = [p for p, l in zip(x, new) if l == j]
            if members:
                cents[j] = [sum(col) / len(members) for col in zip(*members)]
        if new == labels and _:
            break
        labels = new
    return cents, labels


def dist2(a, b):
    return sum((u - v) ** 2 for u, v in zip(a, b))


def nearest(cents, p):
    return min(range(len(cents)), key=lambda j: dist2(p, cents[j]))


# ---- scoring with a fitted model

def predict(model, rows, idx):
    """Per row: (prediction, probabilities or None); prediction is None when the row cannot be scored."""
    algo = model["algorithm"]
    if algo == "ENSEMBLE":
        return predict_ensemble(model, rows, idx)
    out = []
    for row in rows:
        z = encode_row(model["encoding"], row, idx)
        if z is None:
            out.append((None, None))
        elif algo == "LINEAR_REGRESSION":
            out.append((model["intercept"] + sum(a * b for a, b in zip(model["coefficients"], z)), None))
        elif algo == "LOGISTIC_REGRESSION":
            s = [w[0] + sum(a * b for a, b in zip(w[1:], z)) for w in model["weights"]]
            p = proba_from_scores(s, len(model["classes"]))
            out.append((model["classes"][max(range(len(p)), key=p.__getitem__)], p))
        else:
            out.append((model["clusterLabels"][nearest(model["centroids"], z)], None))
    return out


def predict_ensemble(model, rows, idx):
    parts = [predict(m, rows, idx) for m in model["models"]]
    method, classes, out = model["method"], model.get("classes"), []
    for i in range(len(rows)):
        preds = [p[i] for p in parts]
        if any(p[0] is None for p in preds):
            out.append((None, None))
            continue
        if method in ("AVERAGE", "MEDIAN"):
            v = sorted(p[0] for p in preds)
            out.append((sum(v) / len(v) if method == "AVERAGE" else (v[(len(v) - 1) // 2] + v[len(v) // 2]) / 2.0, None))
        elif method == "LINEAR_MODEL":
            out.append((model["intercept"] + sum(a * p[0] for a, p in zip(model["coefficients"], preds)), None))
        elif method == "VOTE":
            votes = [p[0] for p in preds]
            best = max(classes, key=lambda c: (votes.count(c), -classes.index(c)))
            out.append((best, [votes.count(c) / float(len(votes)) for c in classes]))
        else:
            if method == "PROBA_AVERAGE":
                pr = [sum(p[1][j] for p in preds) / len(preds) for j in range(len(classes))]
            else:
                z = [v for p in preds for v in p[1]]
                pr = proba_from_scores([w[0] + sum(a * b for a, b in zip(w[1:], z)) for w in model["weights"]], len(classes))
            out.append((classes[max(range(len(pr)), key=pr.__getitem__)], pr))
    return out


# ---- metrics

def regression_metrics(y, p):
    n = float(len(y))
    m = sum(y) / n
    sse = sum((a - b) ** 2 for a, b in zip(y, p))
    sst = sum((a - m) ** 2 for a in y)
    return {"r2": 1.0 - sse / sst if sst else 0.0, "mse": sse / n, "rmse": math.sqrt(sse / n),
            "mae": sum(abs(a - b) for a, b in zip(y, p)) / n}


def classification_metrics(y, preds, classes):
    n = float(len(y))
    ret = {"accuracy": sum(1 for a, (b, _) in zip(y, preds) if a == b) / n}
    probas = all(pr is not None for _, pr in preds)
    if probas:
        ret["log_loss"] = -sum(math.log(max(1e-15, pr[classes.index(a)])) for a, (_, pr) in zip(y, preds)) / n
    f1s = []
    for c in classes:
        tp = sum(1 for a, (b, _) in zip(y, preds) if a == c and b == c)
        fp = sum(1 for a, (b, _) in zip(y, preds) if a != c and b == c)
        fn = sum(1 for a, (b, _) in zip(y, preds) if a == c and b != c)
        prec = tp / float(tp + fp) if tp + fp else 0.0
        rec = tp / float(tp + fn) if tp + fn else 0.0
        f1s.append((prec, rec, 2 * prec * rec / (prec + rec) if prec + rec else 0.0))
    if len(classes) == 2:
        ret["precision"], ret["recall"], ret["f1"] = f1s[1]
        if probas:
            ret["auc"] = auc([1 if a == classes[1] else 0 for a in y], [pr[1] for _, pr in preds])
    else:
        ret["f1"] = sum(f[2] for f in f1s) / len(f1s)
    return ret


def auc(labels, scores):
    pos = [s for s, l in zip(scores, labels) if l]
    neg = [s for s, l in zip(scores, labels) if not l]
    if not pos or not neg:
        return 0.5
    wins = sum(1.0 if a > b else 0.5 if a == b else 0.0 for a in pos for b in neg)
    return wins / (len(pos) * len(neg))


def silhouette(x, labels, cap=1000):
    pts = list(zip(x, labels))[:cap]
    if len(set(labels)) < 2:
        return 0.0
    tot = 0.0
    for p, l in pts:
        by = {}
        for q, m in pts:
            by.setdefault(m, []).append(math.sqrt(dist2(p, q)))
        own = by.get(l, [])
        a = sum(own) / (len(own) - 1) if len(own) > 1 else 0.0
        b = min(sum(v) / len(v) for m, v in by.items() if m != l)
        tot += (b - a) / max(a, b) if max(a, b) else 0.0
    return tot / len(pts)


# ---- ops

def split(rows, params):
    order = list(range(len(rows)))
    random.Random(params.get("seed", 1337)).shuffle(order)
    cut = max(1, min(len(rows) - 1, int(round(len(rows) * params.get("ratio", 0.8)))))
    return [rows[i] for i in order[:cut]], [rows[i] for i in order[cut:]]


def target_values(task, rows, idx):
    t = idx[task["target"]]
    if task["predictionType"] == "REGRESSION":
        return [fnum(r[t]) for r in rows]
    return [r[t] if r[t] not in (None, "") else None for r in rows]


def train(req):
    task, algo, params = req["task"], req["algorithm"], req.get("params") or {}
    if algo not in FITTED and algo != "ENSEMBLE":
        raise ValueError("Algorithm %s is not available in this ML kernel (it fits %s)" % (algo, ", ".join(FITTED)))
    idx = {c: i for i, c in enumerate(req["columns"])}
    rows = req["rows"]
    if task["taskType"] == "CLUSTERING":
        return train_clustering(req, task, algo, params, idx, rows)
    ptype = task["predictionType"]
    if ptype == "TIMESERIES_FORECAST":
        raise ValueError("Algorithm %s cannot forecast time series in this ML kernel" % algo)
    if (algo == "LINEAR_REGRESSION") != (ptype == "REGRESSION") and algo != "ENSEMBLE":
        raise ValueError("Algorithm %s does not fit a %s task" % (algo, ptype))
    rows = [r for r, y in zip(rows, target_values(task, rows, idx)) if y is not None]
    if len(rows) < 2:
        raise ValueError("Not enough rows with a target value to train (%d)" % len(rows))
    train_rows, test_rows = split(rows, req.get("split") or {})
    features = [f for f in task["features"] if f["name"] in idx]
    model = {"algorithm": algo, "taskType": "PREDICTION", "predictionType": ptype, "target": task["target"]}
    ret = {"trainRows": len(train_rows), "testRows": len(test_rows)}
    if algo == "ENSEMBLE":
        fit_ensemble(model, params, train_rows, idx, task)
    else:
        enc = fit_encoder(features, train_rows, idx)
        model["encoding"], model["inputNames"] = enc, input_names(enc)
        pairs = [(z, y) for z, y in ((encode_row(enc, r, idx), y) for r, y in zip(train_rows, target_values(task, train_rows, idx))) if z is not None]
        x, y = [p[0] for p in pairs], [p[1] for p in pairs]
        if not x:
            raise ValueError("No training row left after dropping rows with missing values")
        if algo == "LINEAR_REGRESSION":
            alpha = float(params.get("alpha", 0.0))
            model["intercept"], model["coefficients"] = fit_linear(x, y, alpha * len(x))
            alphas = [0.0, 0.01, 0.1, 1.0, 10.0, 100.0]
            ret["coefPath"] = {"featureNames": model["inputNames"], "alphas": alphas,
                               "path": [fit_linear(x, y, a * len(x))[1] for a in alphas]}
        else:
            classes = sorted(set(y))
            if len(classes) < 2:
                raise ValueError("The target has a single class in the train set: %s" % classes)
            model["classes"] = classes
            model["weights"] = fit_logistic(x, [classes.index(v) for v in y], len(classes), float(params.get("C", 1.0)))
    ret["model"] = model
    ret["metrics"] = evaluate(model, test_rows, idx, task)
    return ret


def fit_ensemble(model, params, train_rows, idx, task):
    model["method"], model["models"] = params["method"], params["models"]
    ptype = task["predictionType"]
    if ptype != "REGRESSION":
        model["classes"] = params["models"][0]["classes"]
    if params["method"] in ("LINEAR_MODEL", "LOGISTIC_MODEL"):
        parts = [predict(m, train_rows, idx) for m in params["models"]]
        ys = target_values(task, train_rows, idx)
        x, y = [], []
        for i, t in enumerate(ys):
            preds = [p[i] for p in parts]
            if any(p[0] is None for p in preds):
                continue
            x.append([p[0] for p in preds] if ptype == "REGRESSION" else [v for p in preds for v in p[1]])
            y.append(t)
        if ptype == "REGRESSION":
            model["intercept"], model["coefficients"] = fit_linear(x, y)
        else:
            model["weights"] = fit_logistic(x, [model["classes"].index(v) for v in y], len(model["classes"]))


def evaluate(model, rows, idx, task, preds=None):
    preds = predict(model, rows, idx) if preds is None else preds
    ys = target_values(task, rows, idx)
    pairs = [(y, p) for y, p in zip(ys, preds) if y is not None and p[0] is not None]
    if not pairs:
        return {}
    if task["predictionType"] == "REGRESSION":
        return regression_metrics([a for a, _ in pairs], [b[0] for _, b in pairs])
    pairs = [(y, p) for y, p in pairs if y in model["classes"]]
    return classification_metrics([a for a, _ in pairs], [b for _, b in pairs], model["classes"]) if pairs else {}


def train_clustering(req, task, algo, params, idx, rows):
    if algo != "KMEANS":
        raise ValueError("Algorithm %s does not fit a clustering task" % algo)
    features = [f for f in task["features"] if f["name"] in idx]
    enc = fit_encoder(features, rows, idx)
    kept = [(r, z) for r, z in ((r, encode_row(enc, r, idx)) for r in rows) if z is not None]
    if len(kept) < 2:
        raise ValueError("Not enough rows to cluster (%d)" % len(kept))
    x = [z for _, z in kept]
    cents, labels = fit_kmeans(x, int(params.get("k", 3)), (req.get("split") or {}).get("seed", 1337))
    names = ["cluster_%d" % j for j in range(len(cents))]
    model = {"algorithm": algo, "taskType": "CLUSTERING", "encoding": enc, "inputNames": input_names(enc),
             "centroids": cents, "clusterLabels": names, "clusterSizes": [labels.count(j) for j in range(len(cents))]}
    inertia = sum(dist2(p, cents[l]) for p, l in zip(x, labels))
    numeric = [e["name"] for e in enc if e["type"] == "NUMERIC"][:2]
    sample = [[fnum(r[idx[c]]) for c in numeric] + [names[l]] for (r, _), l in list(zip(kept, labels))[:500]]
    return {"model": model, "trainRows": len(x), "testRows": 0,
            "metrics": {"silhouette": silhouette(x, labels), "inertia": inertia},
            "scatter": {"columns": numeric + ["cluster"], "rows": sample}}


def score(req):
    idx = {c: i for i, c in enumerate(req["columns"])}
    preds = predict(req["model"], req["rows"], idx)
    return {"predictions": [p for p, _ in preds], "probabilities": [pr for _, pr in preds]}


def evaluate_rows(req):
    model, task, rows, col = req["model"], req["task"], req["rows"], req.get("predictionColumn")
    idx = {c: i for i, c in enumerate(req["columns"])}
    if col:
        preds = [(fnum(r[idx[col]]) if task.get("predictionType") == "REGRESSION" else r[idx[col]] or None, None) for r in rows]
    else:
        preds = predict(model, rows, idx)
    metrics = evaluate(model, rows, idx, task, preds) if task.get("target") in idx else {}
    return {"predictions": [p for p, _ in preds], "probabilities": [pr for _, pr in preds], "metrics": metrics}


def scalar(model, pred):
    """One number per prediction: the value, the probability of the second class, or of the predicted class."""
    p, pr = pred
    if p is None:
        return None
    if pr is None:
        return p if isinstance(p, float) else float(model["clusterLabels"].index(p))
    return pr[1] if len(pr) == 2 else max(pr)


def pdp(req):
    model, idx, rows = req["model"], {c: i for i, c in enumerate(req["columns"])}, req["rows"][:1000]
    nb = int((req.get("params") or {}).get("nbPoints", 10))
    out = []
    for f in req["features"]:
        j = idx[f]
        nums = sorted(x for x in (fnum(r[j]) for r in rows) if x is not None)
        cats = sorted(set(r[j] for r in rows if r[j] not in (None, "")))
        if nums and len(nums) * 2 >= len([r for r in rows if r[j] not in (None, "")]):
            grid = sorted(set(nums[min(len(nums) - 1, int(i * (len(nums) - 1) / max(1, nb - 1)))] for i in range(nb)))
            values, kind = [repr(v) for v in grid], "NUMERIC"
        else:
            values, kind = cats[:nb * 5], "CATEGORY"
        pd = []
        for v in values:
            changed = [r[:j] + [v] + r[j + 1:] for r in rows]
            s = [x for x in (scalar(model, p) for p in predict(model, changed, idx)) if x is not None]
            pd.append(sum(s) / len(s) if s else None)
        out.append({"feature": f, "type": kind, "values": [float(v) if kind == "NUMERIC" else v for v in values], "pd": pd})
    return {"partialDependencies": out}


def subpopulation(req):
    model, task, idx = req["model"], req["task"], {c: i for i, c in enumerate(req["columns"])}
    rows = [r for r, y in zip(req["rows"], target_values(task, req["rows"], idx)) if y is not None]
    test = split(rows, req.get("split") or {})[1] if req.get("onTestSet", True) else rows
    out = []
    for f in req["features"]:
        j = idx[f]
        groups = {}
        nums = [fnum(r[j]) for r in test]
        if all(x is not None for x in nums) and len(set(nums)) > 10:
            s = sorted(nums)
            bounds = [s[int(q * (len(s) - 1) / 4)] for q in range(5)]
            for r, x in zip(test, nums):
                b = min(3, max(i for i in range(4) if x >= bounds[i]))
                groups.setdefault("[%g, %g]" % (bounds[b], bounds[b + 1]), []).append(r)
        else:
            for r in test:
                groups.setdefault(r[j] if r[j] not in (None, "") else "(missing)", []).append(r)
        mods = [{"value": k, "count": len(v), "metrics": evaluate(model, v, idx, task)} for k, v in sorted(groups.items())]
        out.append({"feature": f, "nbRecords": len(test), "modalities": mods})
    return {"subpopulationAnalyses": out}


def shapley(req):
    model, idx = req["model"], {c: i for i, c in enumerate(req["columns"])}
    rows = req["rows"]
    params = req.get("params") or {}
    rnd = random.Random(params.get("seed", 1337))
    feats = [e["name"] for e in model.get("encoding") or ensemble_encoding(model)]
    sample = rnd.sample(rows, min(len(rows), int(params.get("nbRows", 50))))
    total = {f: 0.0 for f in feats}
    n = 0
    for r in sample:
        for _ in range(int(params.get("nbPermutations", 5))):
            bg = rows[rnd.randrange(len(rows))]
            cur = list(bg)
            prev = scalar(model, predict(model, [cur], idx)[0])
            order = feats[:]
            rnd.shuffle(order)
            for f in order:
                cur[idx[f]] = r[idx[f]]
                now = scalar(model, predict(model, [cur], idx)[0])
                if now is not None and prev is not None:
                    total[f] += abs(now - prev)
                prev = now
            n += 1
    return {"importances": {f: v / max(1, n) for f, v in total.items()}}


def ensemble_encoding(model):
    seen, out = set(), []
    for m in model["models"]:
        for e in m.get("encoding") or ensemble_encoding(m):
            if e["name"] not in seen:
                seen.add(e["name"])
                out.append(e)
    return out


OPS = {"train": train, "score": score, "evaluate": evaluate_rows, "pdp": pdp, "subpopulation": subpopulation, "shapley": shapley}


def main():
    req = json.load(sys.stdin)
    try:
        op = OPS.get(req.get("op"))
        if op is None:
            raise ValueError("Unknown kernel op: %s" % req.get("op"))
        ans = op(req)
    except (ValueError, KeyError, IndexError, ZeroDivisionError) as e:
        ans = {"error": str(e) if not isinstance(e, KeyError) else "Missing %s in the request" % e}
    json.dump(ans, sys.stdout)


if __name__ == "__main__":
    main()
