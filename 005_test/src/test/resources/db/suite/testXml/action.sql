update people set name = upper(name);
