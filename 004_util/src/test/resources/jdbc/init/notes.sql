this file has no order prefix and is never run;
